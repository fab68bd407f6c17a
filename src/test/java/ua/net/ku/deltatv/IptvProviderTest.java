/*
 * Exercises the channel content provider through the app's own write tasks. Playlists are loaded
 * from text, ChannelStore tasks are posted to its background handler and run by idling that
 * looper, and results are read back from the channels URI with the same selection the channel list
 * uses. Rows come back as column values joined with |. The tests cover per-channel columns and
 * change notifications, how favourites and manual order are shared between playlists under the
 * match_favorites preference, and that saving a playlist again keeps its id and channels.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.playlist.db.ApplySortOrderTask;
import app.playlist.db.ChannelStore;
import app.playlist.db.PlaylistPrefs;
import app.playlist.db.SaveChannelTask;
import app.playlist.db.SetParentalControlTask;
import app.playlist.db.UpdateChannelLogoTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * What IptvProvider keeps per playlist and per channel, written by the app's own tasks and read
 * back through the channel query the lists use.
 */
public class IptvProviderTest extends AppTest {

    static final String LIST = "#EXTM3U\n#EXTINF:-1,One\nhttp://a/1\n#EXTINF:-1,Two\nhttp://a/2\n";

    static Playlist loaded(String name, String text) throws Exception {
        // The load's second value must be null before the playlist is used.
        Playlist playlist = PlaylistLoadTest.store(PlaylistLoadTest.file(name, text));
        assertEquals(null, PlaylistLoadTest.load(playlist, true).second);
        return playlist;
    }

    /** Runs the posted tasks as the app's DB thread would. */
    static void runTasks(Runnable... tasks) {
        // Tasks queue in the order given, and idling that looper runs them all on the test thread,
        // so their writes are visible when this returns.
        for (Runnable task : tasks) {
            ChannelStore.backgroundHandler.post(task);
        }
        shadowOf(ChannelStore.backgroundHandler.getLooper()).idle();
    }

    /** The list of one playlist as ChannelAdapter queries it: name plus the given columns. */
    static List<String> list(Playlist playlist, String extra, String sortOrder, String... columns) {
        // The projection is name followed by the requested columns. extra is appended to the
        // selection and must start with " AND" when present. For example, a favorite column yields
        // projection [name, favorite] and rows such as "Two|1".
        String[] projection = new String[columns.length + 1];
        projection[0] = "name";
        System.arraycopy(columns, 0, projection, 1, columns.length);
        return rows(Utils.providerUris.channelsUri(), projection, "channels.playlist_id=?" + extra, sortOrder,
                String.valueOf(playlist.id));
    }

    @Test
    public void channelListShowsWhatIsStoredPerChannel() throws Exception {
        Playlist playlist = loaded("list", LIST);
        AtomicInteger changes = new AtomicInteger();
        // notifyForDescendants is false, so only notifications for the channels URI itself are
        // counted.
        PlaylistLoadTest.app().getContentResolver().registerContentObserver(Utils.providerUris.channelsUri(), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes.incrementAndGet();
                    }
                });

        ChannelStore store = new ChannelStore(PlaylistLoadTest.app());
        // The aspect ratio is written directly by URL rather than as a posted task.
        store.updateIntColumn("http://a/1", "aspect_ratio", 3);
        runTasks(new SaveChannelTask(store, "Two", "http://a/2", true),
                new SetParentalControlTask(store, true, "One"),
                new UpdateChannelLogoTask(store, Uri.parse("content://logos/one"), "One"));

        // Rows are in channel-number order. One has no favourite, parental control 1, aspect ratio
        // 3 and the logo; Two is a favourite with the other columns null.
        assertEquals(List.of("One|null|1|3|content://logos/one", "Two|1|null|null|null"),
                list(playlist, "", "channels.number", "favorite", "parental_control", "aspect_ratio", "logo"));
        assertEquals(List.of("Two"), list(playlist, " AND favorite=1", null));
        // Each of the four writes above changes a channel, so at least four notifications are
        // expected; extra ones are allowed.
        assertTrue(changes.get() >= 4);
    }

    @Test
    public void favouritesAndSortOrderFollowTheMatchSetting() throws Exception {
        Playlist first = loaded("first", LIST);
        Playlist second = loaded("second", "#EXTM3U\n#EXTINF:-1,One\nhttp://b/1\n#EXTINF:-1,Two\nhttp://b/2\n");
        ChannelStore store = new ChannelStore(PlaylistLoadTest.app());
        String manual = AppPrefs.SortMode.Manual.orderBy;

        // By name (the default), a favourite is a favourite in every playlist.
        runTasks(new SaveChannelTask(store, "One", "http://a/1", true), new SaveChannelTask(store, "Two", "http://a/2", true));
        runTasks(new ApplySortOrderTask(store, Arrays.asList(new ChannelStore.ChannelSortItem("Two", "http://a/2", 0),
                new ChannelStore.ChannelSortItem("One", "http://a/1", 1)), null));
        assertEquals(List.of("Two", "One"), list(second, " AND favorite=1", manual));
        // Clearing One through the second playlist's URL removes it from the first playlist too,
        // since the match is by name.
        runTasks(new SaveChannelTask(store, "One", "http://b/1", false));
        assertEquals(List.of("Two"), list(first, " AND favorite=1", manual));

        // By URL, only the channel of that address.
        PreferenceManager.getDefaultSharedPreferences(PlaylistLoadTest.app()).edit()
                .putString("match_favorites", "match_favorites_by_url").commit();
        runTasks(new SaveChannelTask(store, "One", "http://a/1", true), new SaveChannelTask(store, "Two", "http://a/2", true));
        runTasks(new ApplySortOrderTask(store, Arrays.asList(new ChannelStore.ChannelSortItem("Two", "http://a/2", 0),
                new ChannelStore.ChannelSortItem("One", "http://a/1", 1)), null));
        assertEquals(List.of("Two", "One"), list(first, " AND favorite=1", manual));
        // The second playlist's URLs differ from the first's, so none of its channels are
        // favourites now.
        assertEquals(List.of(), list(second, " AND favorite=1", manual));
        runTasks(new SetParentalControlTask(store, true, "Two"));
        // Parental control is set by name, so the second playlist's Two gets it even under URL
        // matching.
        assertEquals(List.of("One|null", "Two|1"), list(second, "", "channels.number", "parental_control"));
    }

    @Test
    public void aPlaylistSavedAgainKeepsItsRowAndChannels() throws Exception {
        Playlist first = loaded("first", LIST);
        Playlist second = loaded("second", LIST);
        PlaylistPrefs prefs = PlaylistPrefs.getInstance(PlaylistLoadTest.app());
        // The playlist loaded last comes first in the active list.
        assertEquals(List.of(second.url, first.url), urls(prefs.getActivePlaylists()));

        // Saving the first playlist again with a time one second ahead makes it the newest; after
        // the update, it leads the list.
        prefs.saveRecentPlaylist(first, System.currentTimeMillis() + 1000);
        prefs.updateRecentPlaylists(-1);
        assertEquals(List.of(first.url, second.url), urls(prefs.getActivePlaylists()));
        // The existing row is reused, so the id and the channels stored under it are kept.
        assertEquals(first.id, prefs.getActivePlaylists()[0].id);
        assertEquals(List.of("One", "Two"), PlaylistLoadTest.channelNames(first));
    }

    static List<String> urls(Playlist[] playlists) {
        List<String> urls = new ArrayList<>();
        for (Playlist playlist : playlists) {
            urls.add(playlist.url);
        }
        return urls;
    }
}
