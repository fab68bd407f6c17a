/*
 * Checks how channel rows get their icons. A local JDK HttpServer, started before each test,
 * serves logo bytes or a gzipped icon map, answers other paths with 404 and drops one path.
 * Robolectric opens the channels screen from a temporary playlist, and the tests poll the view
 * tree until the expected drawable appears. The server's handler counts requests per path in hits,
 * which lets tests prove that a cached logo or map was not fetched again. The icon and await
 * helpers find a row by its title and wait for its icon, while idleUntil keeps the main looper and
 * the wall clock moving for background downloads.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ResourceIds;
import app.core.StringIds;
import app.core.image.DiskCache;
import app.core.image.IconLoader;
import app.core.image.IconResolver;
import app.core.image.LetterDrawable;
import app.core.util.FileSync;
import app.playlist.db.ChannelStore;
import app.playlist.db.UpdateChannelLogoTask;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.bellevio.android.iptv.common.AbstractChannelsActivity;

public class ChannelLogosTest extends AppTest {

    /**
     * Bytes served as the logo body, decoded once for all tests; the tests expect them to end up
     * in a BitmapDrawable.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    HttpServer server;
    /**
     * Root URL of the server, built only after it starts because the port is chosen by the system.
     */
    String base;
    /** Requests per path; logo.png is served while logoServed is set, drop.png drops the connection. */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Cleared in the second test to act as a server that has lost the logo; it is read on the
     * server's handler thread, hence volatile.
     */
    volatile boolean logoServed = true;
    /**
     * Body for /map.gz; while it is null, requests for the map get 404.
     */
    volatile byte[] map;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before answering, so 404s and dropped requests also show up in hits.
            hits.merge(path, 1, Integer::sum);
            // Only /logo.png while logoServed is set, and /map.gz once map is set, have a body;
            // every other path gets null and therefore a 404.
            byte[] body = path.equals("/logo.png") && logoServed ? PNG : path.equals("/map.gz") ? map : null;
            // For /drop.png no headers are sent before close, so the client sees a broken
            // connection rather than an HTTP status.
            if (!path.equals("/drop.png")) {
                // A length of -1 tells HttpServer that no body follows, which is what the 404 case
                // needs.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** The icon view of the first shown row titled name. */
    static ImageView icon(View view, String name) {
        // A match must be a shown title TextView with exactly this text, so hidden rows, such as
        // those in other tabs, are skipped.
        if (view instanceof TextView && view.getId() == ResourceIds.title && view.isShown()
                && name.equals(((TextView) view).getText().toString())) {
            // Walks up from the title until the first ancestor whose subtree holds a channel_icon
            // view, and takes that view as the row's icon.
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                ImageView icon = row.findViewById(ResourceIds.channel_icon);
                if (icon != null) {
                    return icon;
                }
            }
        }
        // Depth-first search in child order, so when two shown rows have the same title, the first
        // one wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView icon = icon(((ViewGroup) view).getChildAt(i), name);
                if (icon != null) {
                    return icon;
                }
            }
        }
        return null;
    }

    /** Polls until the row titled name is shown and its icon shows a drawable of that type. */
    static Drawable await(View root, String name, Class<?> type) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s, advancing both looper time and real time: real
        // time lets loader threads run, and looper time delivers their results to the views. The
        // loop ends early once the icon holds a drawable of the wanted type.
        for (int i = 0; i < 250 && (icon(root, name) == null || !type.isInstance(icon(root, name).getDrawable())); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // If no row was ever found, this throws NullPointerException; a drawable of the wrong type
        // is returned as is and left to the caller's assertion.
        return icon(root, name).getDrawable();
    }

    @Test
    public void rowShowsPlaylistLogoThroughDiskCacheElseLetter() throws Exception {
        String logo = base + "/logo.png";
        ChannelsActivity activity = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"" + logo + "\",One\nhttp://a/1\n#EXTINF:-1,Two\nhttp://a/2\n"));
        View root = activity.getWindow().getDecorView();

        assertTrue(await(root, "One", BitmapDrawable.class) instanceof BitmapDrawable);
        // Takes the external cache directory when there is one and the internal one otherwise; the
        // entry path below must match where DiskCache writes.
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        // The entry's name is the MD5 hex of the URL plus ".0", and its content must be the URL
        // itself.
        File entry = new File(dir, "icons/" + DiskCache.md5Hex(logo) + ".0");
        assertEquals(logo, new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));

        // Two has no tvg-logo, so its icon must be a LetterDrawable that carries the channel name.
        Drawable letter = icon(root, "Two").getDrawable();
        assertTrue(letter instanceof LetterDrawable);
        assertEquals("Two", ((LetterDrawable) letter).name);
    }

    /**
     * Idles the main looper, and the clock Picasso's dispatcher waits on, until done and then 1.5 s
     * more (Picasso retries a failed download twice, 0.5 s apart).
     */
    static void idleUntil(BooleanSupplier done) throws Exception {
        // after counts the rounds in which done held, not necessarily in a row. The loop ends
        // after 75 such rounds (75 × 20 ms = 1.5 s) or after 300 rounds in all, about 6 s.
        for (int i = 0, after = 0; i < 300 && after < 75; i++) {
            after += done.getAsBoolean() ? 1 : 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void failedLogoKeepsLetterAndCachedLogoNeedsNoServer() throws Exception {
        String playlist = ChannelsScreenTest.m3u("#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + base + "/logo.png\",One\nhttp://a/1\n"
                + "#EXTINF:-1 tvg-logo=\"" + base + "/gone.png\",Gone\nhttp://a/2\n"
                + "#EXTINF:-1 tvg-logo=\"" + base + "/drop.png\",Drop\nhttp://a/3\n");
        View root = ChannelsScreenTest.open(playlist).getWindow().getDecorView();
        assertTrue(await(root, "One", BitmapDrawable.class) instanceof BitmapDrawable);
        // Waits until both failing logos have been requested and 1.5 s more, so any retries are
        // over before the rows are checked.
        idleUntil(() -> hits.containsKey("/gone.png") && hits.containsKey("/drop.png"));
        // Gone gets a 404 and Drop a dropped connection, and both must keep their letter icon.
        for (String name : new String[] {"Gone", "Drop"}) {
            assertEquals(name, ((LetterDrawable) icon(root, name).getDrawable()).name);
        }

        // A new process: the logo comes from the disk cache though the server has lost it
        logoServed = false;
        // Shuts down and clears the loader singletons so the next open builds them afresh. Zeroing
        // the static lastRefreshTime keeps a value from the first screen from carrying over in
        // this JVM.
        IconLoader.picassoInstance.shutdown();
        IconLoader.picassoInstance = null;
        IconLoader.instance = null;
        AbstractChannelsActivity.lastRefreshTime = 0;
        root = ChannelsScreenTest.open(playlist).getWindow().getDecorView();
        assertTrue(await(root, "One", BitmapDrawable.class) instanceof BitmapDrawable);
        // Only the first screen requested the logo; the second got it from disk, because the
        // server now answers that path with 404 and the count stayed at 1.
        assertEquals(1, (int) hits.get("/logo.png"));
    }

    @Test
    public void iconMapResolvesChannelNamesByItsRules() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The map is Java serialization inside gzip: a count of 2, then four strings in
        // alternating name and id order.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeInt(2);
            for (String text : new String[] {"first", "ch1", "second", "ch2"}) {
                out.writeObject(text);
            }
        }
        map = bytes.toByteArray();
        Context app = RuntimeEnvironment.getApplication();
        // icons.example doesn't resolve here: the map is fetched from this machine by the same
        // FileSync, into the file IconResolver reads
        new FileSync(new File(app.getCacheDir(), "map"), new URL(base + "/map.gz"), app, "iconmap").ensureLocal();
        // A real local file, used to show that a file path comes back as a file URI.
        File file = File.createTempFile("logo", ".png");

        IconResolver resolver = IconResolver.getInstance(app);
        // Per these assertions, case, trailing words such as HD or +2, doubled spaces and
        // bracketed words do not stop a name from matching.
        assertEquals("ch1", resolver.resolveUrl(null, "First HD"));
        assertEquals("ch1", resolver.resolveUrl(null, "FIRST  +2"));
        assertEquals("ch2", resolver.resolveUrl(null, "Second (backup) TV"));
        // A logo value that is not a URL is looked up in the map and wins over the channel name.
        assertEquals("ch2", resolver.resolveUrl("second", "Other"));
        assertEquals(null, resolver.resolveUrl(null, "Third"));
        // An http URL is returned unchanged even when the name is in the map.
        assertEquals(base + "/x.png", resolver.resolveUrl(base + "/x.png", "First"));
        assertEquals(Uri.fromFile(file).toString(), resolver.resolveUrl(file.getPath(), "First"));
        assertEquals("http://icons.example/channels/android/160/ch1.png", resolver.getIconUrl("ch1", 160));
        // The map was fetched once, by ensureLocal above, and resolving reads only the local file.
        assertEquals(1, (int) hits.get("/map.gz"));
    }

    @Test
    public void staleMapIsFetchedOnceForCallsInARow() throws Exception {
        // Any body will do, since only fetch counts are checked.
        map = new byte[] {1};
        Context app = RuntimeEnvironment.getApplication();
        FileSync sync = new FileSync(new File(app.getCacheDir(), "map"), new URL(base + "/map.gz"), app, "iconmap");
        sync.ensureLocal();
        // Setting the stored value to 0, under the key given to the constructor, makes the local
        // copy stale for the next calls.
        sync.prefs.edit().putLong("iconmap", 0).commit();
        // Two calls in a row while a fetch may still be running; together they must start only one
        // new fetch.
        sync.ensureLocal();
        sync.ensureLocal();
        // Waits until the syncing flag drops, 1.5 s more and then 200 ms, so a second refetch
        // would have had time to show up in hits.
        idleUntil(() -> !sync.syncing);
        Thread.sleep(200);
        // One first fetch plus exactly one refresh.
        assertEquals(2, (int) hits.get("/map.gz"));
    }

    @Test
    public void clearingCustomIconsInSettingsResetsRows() throws Exception {
        ChannelsActivity activity = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n"));
        View root = activity.getWindow().getDecorView();
        // Posts the logo update onto the store's background handler rather than running it on the
        // test thread.
        ChannelStore.backgroundHandler.post(new UpdateChannelLogoTask(new ChannelStore(activity),
                Uri.parse(base + "/logo.png"), "One"));
        assertTrue(await(root, "One", BitmapDrawable.class) instanceof BitmapDrawable);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.click(settings, "clear_custom_icons");
        // Confirms the dialog that the clear_custom_icons preference opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once custom icons are cleared, the row must fall back to its letter icon.
        assertEquals("One", ((LetterDrawable) await(root, "One", LetterDrawable.class)).name);
        assertEquals(settings.getString(StringIds.preference_clear_custom_icons_done), ShadowToast.getTextOfLatestToast());
    }
}
