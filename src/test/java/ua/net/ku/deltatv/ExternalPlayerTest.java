package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.core.util.AppPrefs;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;

/**
 * Channels played by another app when the internal player is off, and the local relay for them.
 */
public class ExternalPlayerTest extends AppTest {

    /**
     * The channel URL carries a query string, so the tests can see it pass through unchanged.
     */
    static final String LIST = "#EXTM3U\n#EXTINF:-1,One\nhttp://stream.invalid/tv/one.ts?token=abc\n";

    /** Installs an app whose activity views links of this scheme (of this MIME type, unless null). */
    static void install(ChannelsActivity activity, String packageName, String className, String scheme, String type) {
        // Registers the package, then an activity in it, then an ACTION_VIEW filter on that
        // activity, so a VIEW intent with a matching scheme (and type) resolves to it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            // A null type leaves the filter matching by scheme alone.
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception for a malformed type; rethrowing it as an
            // error makes a bad test argument fail at once.
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static ChannelsActivity openExternal() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(LIST));
        // Switched off after the screen opens; each tap reads the preference, so it takes effect
        // immediately.
        AppPrefs.getInstance(channels).prefs.edit().putBoolean("internal_player", false).apply();
        return channels;
    }

    @Test
    public void firstInstalledPlayerIsChosenAndAMissingOneOffersInstall() throws Exception {
        ChannelsActivity channels = openExternal();
        install(channels, "org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity", "http", "video/*");

        Intent intent = PlayerTest.tap(channels, 0);
        assertEquals("org.videolan.vlc", intent.getPackage());
        assertEquals("http://stream.invalid/tv/one.ts?token=abc", intent.getDataString());
        assertEquals("video/*", intent.getType());
        // The chosen player is saved in the steaming_player preference.
        assertEquals("player_vlc", AppPrefs.getInstance(channels).prefs.getString("steaming_player", null));

        // A saved player whose package is not installed starts nothing. Instead, a dialog offers
        // to install it, and its positive button opens the store page for that package.
        AppPrefs.getInstance(channels).prefs.edit().putString("steaming_player", "player_mx_video_player").apply();
        assertEquals(null, PlayerTest.tap(channels, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intent = shadowOf(channels).getNextStartedActivity();
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", intent.getDataString());
    }

    @Test
    public void relayRedirectsTheExternalPlayerToTheChannel() throws Exception {
        ChannelsActivity channels = openExternal();
        // With restore_connection_on_errors on, the tap starts the relay service rather than the
        // player.
        AppPrefs.getInstance(channels).prefs.edit().putBoolean("restore_connection_on_errors", true).apply();
        install(channels, "org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity", "http", "video/*");

        PlayerTest.tap(channels, 0);
        Intent start;
        // Other services may be started first, so their intents are skipped until the relay's.
        do {
            start = shadowOf(channels.getApplication()).getNextStartedService();
        } while (!HttpServerService.class.getName().equals(start.getComponent().getClassName()));
        assertEquals("http://stream.invalid/tv/one.ts?token=abc", start.getDataString());
        // The service is built but never started by the shadow, so onStartCommand is called by
        // hand with the recorded intent. onDestroy in finally stops its server even when an
        // assertion fails.
        HttpServerService service = Robolectric.buildService(HttpServerService.class, start).create().get();
        try {
            service.onStartCommand(start, 0, 1);
            PlayerTest.until(() -> shadowOf(channels).peekNextStartedActivity() != null);
            Intent player = shadowOf(channels).getNextStartedActivity();
            assertNotNull(player);
            assertEquals("org.videolan.vlc", player.getPackage());
            URL local = new URL(player.getDataString());
            assertEquals("127.0.0.1", local.getHost());

            HttpURLConnection connection = (HttpURLConnection) local.openConnection();
            // Redirects are not followed, so the 301 status and its Location header can be checked
            // directly.
            connection.setInstanceFollowRedirects(false);
            assertEquals(301, connection.getResponseCode());
            assertEquals("http://stream.invalid/tv/one.ts?token=abc", connection.getHeaderField("Location"));
            connection.disconnect();

            // The relay answers 404 to a path it does not know.
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + local.getPort() + "/x/999/a.ts").openConnection();
            assertEquals(404, connection.getResponseCode());
            connection.disconnect();
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void youtubeAndAceStreamLinksOpenTheirApps() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U\n"
                + "#EXTINF:-1,Tube\nhttps://www.youtube.com/watch?v=abc\n"
                + "#EXTINF:-1,Ace\nacestream://94c2fd8fb9bc8f2fc71a2cbe9d4b866f227a0209\n"
                + "#EXTINF:-1,Bare\n94c2fd8fb9bc8f2fc71a2cbe9d4b866f227a0209\n"));
        // Only the stream handler is installed; the video-site link below is expected to go to its
        // app's package without any registration.
        install(channels, "org.acestream", "org.acestream.PlayerActivity", "acestream", null);

        Intent intent = PlayerTest.tap(channels, 0);
        assertEquals("com.google.android.youtube", intent.getPackage());
        assertEquals("https://www.youtube.com/watch?v=abc", intent.getDataString());

        intent = PlayerTest.tap(channels, 1);
        assertEquals("org.acestream", intent.getPackage());
        assertEquals("acestream://94c2fd8fb9bc8f2fc71a2cbe9d4b866f227a0209", intent.getDataString());

        intent = PlayerTest.tap(channels, 2);
        assertEquals("org.acestream", intent.getPackage());
        assertEquals("acestream://94c2fd8fb9bc8f2fc71a2cbe9d4b866f227a0209", intent.getDataString());
    }
}
