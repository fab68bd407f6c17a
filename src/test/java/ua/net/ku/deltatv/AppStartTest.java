/*
 * Checks that app start-up binds the playback service to the running application, creates the Cast
 * renderer manager, and registers an EPG-source observer. The test then makes a one-channel
 * playlist current, loads it, inserts a source row through the app's provider, and polls
 * WorkManager until the import appears.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.core.factory.Utils;
import app.core.playback.PlaybackServiceHolder;
import app.player.vlc.CastRendererManager;
import app.playlist.db.PlaylistPrefs;

import java.util.List;

import org.junit.Test;

import ru.bellevio.android.iptv.common.loader.Playlist;

public class AppStartTest extends AppTest {

    @Test
    public void startBindsPlaybackAndImportsNewEpgSources() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(PlaylistLoadTest.app(), PlaybackServiceHolder.getService().getApplication());
        assertNotNull(CastRendererManager.instance);

        // The EPG-source observer the start registers queues the import of a source the user adds
        // for the current, loaded playlist.
        Playlist playlist = PlaylistLoadTest.store(PlaylistLoadTest.file("list", "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n"));
        PlaylistPrefs.getInstance(PlaylistLoadTest.app()).setPlaylistUrl(playlist.url);
        // The import is expected only for the current playlist, so it is made current and loaded
        // before the source row is inserted.
        assertEquals(null, PlaylistLoadTest.load(playlist, true).second);
        String epg = "file:///nonexistent/epg.xml";
        ContentValues values = new ContentValues();
        values.put("url", epg);
        values.put("type", 2);
        values.put("enabled", 1);
        PlaylistLoadTest.app().getContentResolver().insert(Utils.providerUris.tvgSourcesUri(), values);

        // The import is queued off the main thread, so each try idles the main looper and sleeps;
        // 200 tries of 20 ms give up after about four seconds.
        List<WorkInfo> work = List.of();
        for (int i = 0; i < 200 && work.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            work = WorkManager.getInstance(PlaylistLoadTest.app()).getWorkInfosByTag("importTvg|url:" + epg).get();
        }
        assertEquals(1, work.size());
        // The same work also carries the playlist's id tag, which ties the import to the current
        // playlist and not only to the source address.
        assertEquals(true, work.get(0).getTags().contains("importTvg|" + playlist.id));
    }
}
