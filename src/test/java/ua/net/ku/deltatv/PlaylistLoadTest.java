/*
 * Runs PlaylistLoader end to end, the way the app does. Playlists are saved through PlaylistPrefs
 * as the drawer saves them and loaded on the test thread with loadInBackground. The stored
 * channels and EPG sources are then read back from the provider. A local HTTP server gives every
 * path the same status and body and counts playlist downloads, so a test changes the response by
 * setting fields between loads. The tests cover a fresh list not being downloaded again, the menu
 * refresh, file and content sources, the error text for each failure, stored channels kept when a
 * refresh fails, and one WorkManager chain step.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.catchup.CatchupHelper;
import app.core.ResourceIds;
import app.core.factory.Utils;
import app.playlist.db.PlaylistPrefs;
import app.playlist.loader.LoadResult;
import app.playlist.loader.PlaylistLoader;
import app.util.StringUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.bellevio.android.iptv.common.AbstractChannelsActivity;
import ru.bellevio.android.iptv.common.loader.Playlist;

public class PlaylistLoadTest extends AppTest {

    /** A playlist server on this machine: path -> status and body, with a request count. */
    static class Server {
        final HttpServer http;
        final AtomicInteger requests = new AtomicInteger();
        /**
         * Both fields are volatile because the test thread writes them while the handler reads
         * them on the server's thread.
         */
        volatile int status = 200;
        volatile String body = "";

        Server() throws Exception {
            // Port 0 lets the system pick a free port, and url reads the chosen port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // Playlist downloads only; the EPG import fetches the guide too.
                if (!exchange.getRequestURI().getPath().endsWith(".xml"))
                    requests.incrementAndGet();
                // Every path gets the same body, so tests tell requests apart by URL only in the
                // loader's error messages.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // With an empty body the length is 0, which this API sends as a chunked response
                // that simply carries no data.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }

    Server server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, so one test's
            // server cannot answer the next test.
            server.http.stop(0);
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the playlist as the drawer does and returns it with its row id. */
    static Playlist store(String url) {
        PlaylistPrefs prefs = PlaylistPrefs.getInstance(app());
        // The id -1 marks a playlist not yet stored. The real row id is only known after saving,
        // so it is found again by URL in the active list.
        prefs.saveRecentPlaylist(new Playlist(-1, url, "Test", StringUtils.EMPTY, CatchupHelper.DEFAULT_SETTINGS),
                System.currentTimeMillis());
        prefs.updateRecentPlaylists(-1);
        for (Playlist playlist : prefs.getActivePlaylists()) {
            if (playlist.url.equals(url)) {
                return playlist;
            }
        }
        throw new AssertionError(url);
    }

    /** One run of the loader the channel screen starts, on this thread. */
    static LoadResult<PlaylistLoader.CacheStatus, String> load(Playlist playlist, boolean forceReload) {
        // forceReload is set before loadInBackground runs, because the loader decides between the
        // cache and a download within that call.
        PlaylistLoader loader = new PlaylistLoader(app(), null, playlist);
        loader.forceReload = forceReload;
        return (LoadResult<PlaylistLoader.CacheStatus, String>) loader.loadInBackground();
    }

    static List<String> column(Uri uri, String column, String selection, String... args) {
        // Channel rows are sorted by their playlist number and all other tables by row id, so the
        // returned order is stable.
        return rows(uri, new String[]{column}, selection,
                uri.equals(Utils.providerUris.channelsUri()) ? "channels.number" : "_id", args);
    }

    static List<String> channelNames(Playlist playlist) {
        return column(Utils.providerUris.channelsUri(), "name", "channels.playlist_id=?", String.valueOf(playlist.id));
    }

    static String file(String name, String text) throws Exception {
        // The content URI in localFileAndContentSourcesAreRead names this same file under the file
        // provider's internal_cache root.
        File file = new File(app().getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.getPath();
    }

    @Test
    public void httpPlaylistIsStoredAndNotDownloadedAgainWhileFresh() throws Exception {
        server = new Server();
        server.body = "#EXTM3U url-tvg=\"" + server.url("/epg.xml") + "\"\n"
                + "#EXTINF:-1 group-title=\"News\",One\nhttp://a/1\n";
        String url = server.url("/list.m3u");
        ChannelsActivity activity = ChannelsScreenTest.open(url);
        // One group gives 3 tabs and the refreshed list with two groups gives 4, so each group
        // adds one tab.
        assertEquals(3, activity.tabLayout.getTabCount());
        // The EPG download of /epg.xml is not counted, so 1 is the playlist itself.
        assertEquals(1, server.requests.get());
        assertEquals(List.of(server.url("/epg.xml")), column(Utils.providerUris.tvgSourcesUri(), "url",
                "type=1 AND playlist_id=(SELECT _id FROM playlists WHERE playlist_url=?)", url));

        // Started again within playlist_update_period: the stored channels are shown as they are.
        AbstractChannelsActivity.lastRefreshTime = 0;
        ChannelsActivity restarted = ChannelsScreenTest.open(url);
        assertEquals(3, restarted.tabLayout.getTabCount());
        // The first download is subtracted, so a value of 0 means the reopened screen used the
        // stored channels.
        int afterRestart = server.requests.get() - 1;

        // Refresh downloads it again and the new list replaces the old one.
        server.body = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://a/1\n"
                + "#EXTINF:-1 group-title=\"Kids\",Two\nhttp://a/2\n";
        shadowOf(restarted).clickMenuItem(ResourceIds.menu_refresh);
        // The refresh loads in the background, so the test waits until the new group's tab appears
        // before checking.
        idleUntil(() -> restarted.tabLayout.getTabCount() == 4);
        assertEquals(0, afterRestart);
        assertEquals(4, restarted.tabLayout.getTabCount());
        assertEquals(2, server.requests.get());
    }

    @Test
    public void localFileAndContentSourcesAreRead() throws Exception {
        String path = file("list.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n");
        for (String url : new String[]{path, "content://ua.net.ku.deltatv.fileprovider/internal_cache/list.m3u"}) {
            Playlist playlist = store(url);
            // A null error text means the load succeeded. The URL is the message, so a failure
            // shows which source broke.
            assertEquals(url, null, load(playlist, true).second);
            assertEquals(url, List.of("One"), channelNames(playlist));
        }
    }

    @Test
    public void loadErrorsNameTheirCause() throws Exception {
        server = new Server();
        String failed = "Failed to load channels:\n";
        server.status = 404;
        String missing = server.url("/missing.m3u");
        // Each failure maps to its own text: 404 names the missing URL, 500 becomes a connection
        // error, and text or HTML that is no playlist is an invalid format.
        assertEquals(failed + "The playlist " + missing + " was not found on the server",
                load(store(missing), false).second);
        server.status = 500;
        assertEquals(failed + "Cannot connect to the server", load(store(server.url("/error.m3u")), false).second);
        server.status = 200;
        server.body = "just some text";
        assertEquals(failed + "Invalid file format", load(store(server.url("/text.m3u")), false).second);
        server.body = "<html><body>not a playlist";
        assertEquals(failed + "Invalid file format", load(store(server.url("/page.html")), false).second);
        assertEquals(failed + "Invalid address: htp://a/list.m3u", load(store("htp://a/list.m3u"), false).second);
        assertEquals(failed + "File not found: /nonexistent/list.m3u", load(store("/nonexistent/list.m3u"), false).second);
        // For an asset URL the message names only the file, not the whole URL.
        assertEquals(failed + "File not found: none.m3u", load(store("file:///android_asset/none.m3u"), false).second);
        assertEquals(failed + "Invalid file format", load(store(file("bad.m3u", "no playlist here")), false).second);
    }

    @Test
    public void failedRefreshKeepsStoredChannels() throws Exception {
        server = new Server();
        server.body = "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n";
        Playlist playlist = store(server.url("/list"));
        // The first load stores One, so the later failures have stored channels to fall back on.
        assertEquals(null, load(playlist, false).second);

        // A forced refresh that fails delivers the stored channels and asks for the error to be shown.
        server.status = 500;
        LoadResult<PlaylistLoader.CacheStatus, String> result = load(playlist, true);
        assertEquals(null, result.second);
        // showError tells the screen to report the failure even though the stored channels were
        // delivered without an error text.
        assertTrue(result.first.showError);
        assertEquals(List.of("One"), channelNames(playlist));

        // A list whose rows can't be stored (a track without location) rolls back to the stored channels.
        server.status = 200;
        // The XSPF parses, but its track has no location, so storing its row fails and the store
        // is rolled back.
        server.body = "<playlist><trackList><track><title>Two</title></track></trackList></playlist>";
        result = load(playlist, true);
        assertEquals(null, result.second);
        assertTrue(result.first.showError);
        assertEquals(List.of("One"), channelNames(playlist));

        // Without force and past the update period, a failure shows the stored channels quietly.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("playlist_update_period", "-1").commit();
        server.status = 500;
        result = load(playlist, false);
        // Here the failure comes from a periodic update rather than a user refresh, so no error is
        // shown.
        assertFalse(result.first.showError);
    }

    /** A step of a work chain that hands on what it was built with. */
    public static class Step extends ru.bellevio.android.iptv.common.loader.ChainRespectfulWorker {
        public Step(Context context, androidx.work.WorkerParameters params) {
            super(context, params);
        }

        @Override
        public androidx.work.Data buildOutputData() {
            // Returning the input unchanged lets the test check that the chain passes a step's
            // data on to its output.
            return getInputData();
        }
    }

    @Test
    public void chainStepRunsAndHandsOnItsData() throws Exception {
        androidx.work.OneTimeWorkRequest step = new androidx.work.OneTimeWorkRequest.Builder(Step.class)
                .setInputData(new androidx.work.Data.Builder().putLong("playlistId", 3).build()).build();
        androidx.work.WorkManager.getInstance(app()).enqueue(step);
        androidx.work.WorkInfo[] info = new androidx.work.WorkInfo[1];
        // getWorkInfoById returns a future, and get can throw checked exceptions, which the lambda
        // wraps as unchecked ones.
        idleUntil(() -> {
            try {
                info[0] = androidx.work.WorkManager.getInstance(app()).getWorkInfoById(step.getId()).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The info can be null before WorkManager has recorded the request, so polling goes on
            // until a finished state appears.
            return info[0] != null && info[0].getState().isFinished();
        });
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, info[0].getState());
        assertEquals(3, info[0].getOutputData().getLong("playlistId", 0));
    }
}
