/*
 * Drives configuration export and import the way a user reaches them: a SettingsActivity
 * preference supplies the intent that opens ConfigActivity, and the results are checked through
 * the content provider and the default shared preferences. storeConfigState fills every area a
 * config file covers, state() reads those areas back as comparable strings, and wipe() empties
 * them. Together they let a round trip export, wipe, import and compare. Other tests feed
 * hand-written XML to ConfigLoader to check version handling, the place-first and place-last
 * ordering modes and the active attributes, and one test checks the folder picker's result.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import app.core.ExportConfigFragment;
import app.core.ImportConfigFragment;
import app.core.ResourceIds;
import app.core.ViewIds;
import app.core.factory.Utils;
import app.playlist.db.ChannelStore;
import app.playlist.db.PlaylistPrefs;
import app.playlist.db.SaveChannelTask;
import app.playlist.loader.ConfigLoader;
import app.playlist.loader.LoadResult;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.bellevio.android.iptv.common.SelectDirectoryActivity;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.provider.IptvProvider;

/**
 * Config export and import, each opened from its settings item.
 */
public class ConfigTest extends AppTest {

    /**
     * Proxy rows and channel preferences in their import/export form are reached through raw URIs
     * on the provider authority, while playlists and EPG sources use the Utils.providerUris
     * helpers.
     */
    static final Uri PROXIES = Uri.parse("content://" + IptvProvider.authority + "/udp_proxies");
    static final Uri PREFERENCES = Uri.parse("content://" + IptvProvider.authority + "/channel_preferences_import_export");

    static ContentResolver resolver() {
        return PlaylistLoadTest.app().getContentResolver();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(PlaylistLoadTest.app());
    }

    /**
     * Opens the export or import screen from its settings item.
     */
    static ConfigActivity open(String key) {
        // The storage permission is granted before the screens are built, so the config screen can
        // start with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The intent comes from the settings item itself, so this follows wherever that item
        // points.
        Intent intent = settings.findPreference(key).getIntent();
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        // Idling the main looper lets pending fragment transactions finish, which callers need
        // before they look up the "single_pane" fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static boolean waitForText(Activity activity, String text) throws Exception {
        // Waits until the text appears anywhere under the window's decor view, then checks once
        // more and returns that result, so callers assert on the final state rather than on how
        // the wait ended.
        idleUntil(() -> shows(activity.getWindow().getDecorView(), text));
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; a partial match or a different case does not count.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What a config file carries, as stored. */
    static List<String> state() {
        // Each query's rows are added in a fixed order, so two snapshots are equal only when both
        // contents and order match; playlists sort by access time and the rest by a stable column.
        List<String> state = new ArrayList<>();
        state.addAll(rows(Utils.providerUris.playlistsUri(), new String[]{"playlist_url", "name", "playlist_access_time",
            "catchup_type", "catchup_template", "catchup_days"}, null, "playlist_access_time DESC"));
        // Only EPG sources of type 2 are part of the snapshot.
        state.addAll(rows(Utils.providerUris.tvgSourcesUri(), new String[]{"url", "enabled"}, "type=2", "url"));
        state.addAll(rows(PROXIES, new String[]{"name", "host", "port", "type"}, null, "host"));
        // The selected proxy is recorded by host rather than by proxy_id, because ids are
        // reassigned when rows are deleted and imported again; if proxy_id matches no row, nothing
        // is added.
        state.addAll(rows(PROXIES, new String[]{"host"}, "_id=" + prefs().getLong("proxy_id", 0), null));
        state.add("proxy_use=" + prefs().getBoolean("proxy_use", false));
        state.addAll(rows(PREFERENCES, new String[]{"channel_name", "channel_url", "favorite", "sort_id"}, null,
            "channel_name, channel_url"));
        return state;
    }

    static void storeConfigState() {
        // Two recent playlists with access times 1000 and 2000; the first has catchup settings
        // (APPEND, a template, 3 days) and the second has none, so both filled and null catchup
        // columns take part in the round trip.
        PlaylistPrefs playlists = PlaylistPrefs.getInstance(PlaylistLoadTest.app());
        playlists.saveRecentPlaylist(new Playlist(-1, "http://p/1.m3u", "One list", StringUtils.EMPTY,
                new SourceKey(PlaylistType.APPEND, "utc={utc}", 3)), 1000);
        playlists.saveRecentPlaylist(new Playlist(-1, "http://p/2.m3u", "Two list", StringUtils.EMPTY, null), 2000);
        for (String url : new String[]{"http://e/on.xml", "http://e/off.xml"}) {
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("type", 2);
            // Only the URL ending in on.xml is enabled, so the enabled flag must come back as both
            // 1 and 0.
            values.put("enabled", url.endsWith("on.xml") ? 1 : 0);
            resolver().insert(Utils.providerUris.tvgSourcesUri(), values);
        }
        long proxyId = 0;
        for (String host : new String[]{"proxy.lan", "other.lan"}) {
            ContentValues values = new ContentValues();
            values.put("name", host.toUpperCase());
            values.put("host", host);
            values.put("port", 4022);
            values.put("type", 1);
            long id = ContentUris.parseId(resolver().insert(PROXIES, values));
            // Keeps the id of the first insert, proxy.lan, as the selected proxy; the other.lan
            // row is stored but not selected.
            proxyId = proxyId == 0 ? id : proxyId;
        }
        prefs().edit().putLong("proxy_id", proxyId).putBoolean("proxy_use", true).commit();
        ChannelStore store = new ChannelStore(PlaylistLoadTest.app());
        IptvProviderTest.runTasks(new SaveChannelTask(store, "One", "http://a/1", true));
        // match_favorites changes between the two saves, so "One" is saved under the default
        // matching and "Two" under matching by URL, and the snapshot holds favorites of both
        // kinds.
        prefs().edit().putString("match_favorites", "match_favorites_by_url").commit();
        IptvProviderTest.runTasks(new SaveChannelTask(store, "Two", "http://a/2", true));
    }

    static void wipe() {
        // Clears the provider's tables directly through its database helper instead of the
        // resolver, including both channel preference tables, then drops the proxy settings, so
        // the import has nothing to merge with.
        SQLiteDatabase db = ((IptvProvider) resolver().acquireContentProviderClient(IptvProvider.authority)
                .getLocalContentProvider()).dbHelper.getWritableDatabase();
        for (String table : new String[]{"playlists", "tvg_sources", "udp_proxies", "channel_preferences",
            "channel_preferences_by_url"}) {
            db.delete(table, null, null);
        }
        prefs().edit().remove("proxy_id").remove("proxy_use").commit();
    }

    @Test
    public void exportWritesWhatImportRestores() throws Exception {
        // Round trip: the snapshot taken before export must equal the one taken after wipe and
        // import.
        storeConfigState();
        List<String> stored = state();
        File dir = new File(PlaylistLoadTest.app().getCacheDir(), "config");
        dir.mkdirs();
        // configuration_path sends the export to a cache folder, where the written file is found
        // under the fragment's fileName.
        prefs().edit().putString("configuration_path", dir.getPath()).commit();

        ConfigActivity activity = open("screen_export_config");
        ExportConfigFragment fragment = (ExportConfigFragment) activity.getSupportFragmentManager().findFragmentByTag("single_pane");
        activity.findViewById(ResourceIds.export_button).performClick();
        assertTrue(waitForText(activity, "Settings exported"));
        File file = new File(dir, fragment.fileName);

        wipe();
        // The import runs on this thread by calling loadInBackground directly with mode 0;
        // result.first tells whether it succeeded.
        LoadResult<Boolean, List<String>> result =
                (LoadResult<Boolean, List<String>>) new ConfigLoader(activity, file.getPath(), 0).loadInBackground();
        assertTrue(result.first);
        assertEquals(stored, state());
    }

    @Test
    public void exportLeftBeforeItEndsStillWritesItsFile() throws Exception {
        File dir = new File(PlaylistLoadTest.app().getCacheDir(), "config");
        dir.mkdirs();
        // proxy_id is set to 1 although no proxy rows exist, so the export has to cope with a
        // selected proxy that matches nothing.
        prefs().edit().putString("configuration_path", dir.getPath()).putLong("proxy_id", 1).commit();
        ConfigActivity activity = open("screen_export_config");
        ExportConfigFragment fragment = (ExportConfigFragment) activity.getSupportFragmentManager().findFragmentByTag("single_pane");
        // The task is created while the fragment is attached, and the fragment is removed before
        // the task runs. Calling the background step and onPostExecute directly then shows that
        // the file is still written and the callback runs without the fragment.
        ExportConfigFragment.ExportConfigTask task = fragment.new ExportConfigTask();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        File file = new File(dir, fragment.fileName);
        assertTrue(task.doInBackground(file.getPath()));
        task.onPostExecute(true);
        assertTrue(file.exists());
    }

    @Test
    public void importAppliesTheChosenFile() throws Exception {
        PlaylistPrefs.getInstance(PlaylistLoadTest.app()).saveRecentPlaylist(
                new Playlist(-1, "http://p/old.m3u", "Old", StringUtils.EMPTY, null), 5000);
        String path = PlaylistLoadTest.file("config.xml", "<IptvConfig version=\"2\"><Playlists>"
                + "<Playlist><Name>A</Name><Url>http://p/a.m3u</Url><AccessTime>10</AccessTime></Playlist>"
                + "<Playlist><Name>B</Name><Url>http://p/b.m3u</Url><AccessTime>20</AccessTime>"
                + "<CatchupType>4</CatchupType><CatchupTemplate>http://c/{utc}</CatchupTemplate><CatchupDays>2</CatchupDays>"
                + "</Playlist></Playlists>"
                + "<EpgSources><EpgSource active=\"true\"><Url>http://e/a.xml</Url></EpgSource></EpgSources>"
                + "<UdpProxies active=\"true\"><UdpProxy active=\"true\"><Name>P</Name><Host>proxy.lan</Host>"
                + "<Port>4022</Port><Type>1</Type></UdpProxy></UdpProxies>"
                + "<Preferences><Preference><ChannelName>One</ChannelName><Favorite>1</Favorite><SortId>3</SortId>"
                + "<ParentalControl>1</ParentalControl></Preference>"
                + "<Preference><ChannelUrl>http://a/2</ChannelUrl><Favorite>1</Favorite></Preference></Preferences>"
                + "</IptvConfig>");

        ConfigActivity activity = open("screen_import_config");
        ImportConfigFragment fragment = (ImportConfigFragment) activity.getSupportFragmentManager().findFragmentByTag("single_pane");
        // Hands over the chosen file as a picker's result would, with request code 1 and a file
        // URI, without starting a picker.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        // Place first: the imported playlists rank above the stored "Old" at 5000. The expected
        // times, 5011 for B and 5001 for A, keep B, the file's newer entry, ahead of A.
        fragment.sortGroup.check(ViewIds.rb_place_first);
        activity.findViewById(ViewIds.import_button).performClick();
        assertTrue(waitForText(activity, "Settings imported"));

        assertEquals(List.of("http://p/b.m3u|B|5011|4|http://c/{utc}|2", "http://p/a.m3u|A|5001|null|null|0",
                "http://p/old.m3u|Old|5000|null|null|0"),
                rows(Utils.providerUris.playlistsUri(), new String[]{"playlist_url", "name", "playlist_access_time",
                    "catchup_type", "catchup_template", "catchup_days"}, null, "playlist_access_time DESC"));
        // The active attribute on the EPG source becomes enabled = 1.
        assertEquals(List.of("http://e/a.xml|1"),
                rows(Utils.providerUris.tvgSourcesUri(), new String[]{"url", "enabled"}, "type=2", null));
        assertEquals(List.of("proxy.lan"), rows(PROXIES, new String[]{"host"}, "_id=" + prefs().getLong("proxy_id", 0), null));
        assertTrue(prefs().getBoolean("proxy_use", false));
        assertEquals("http://proxy.lan:4022/udp/239.1.1.1:5004", e.a.a.a.a.dialogs.ProxyDialogFragment
                .resolveProxyUri(activity, null, "udp://@239.1.1.1:5004").toString());
        // One preference is keyed by channel name only (sort 3) and the other by URL only; the
        // missing key reads back as null.
        assertEquals(List.of("null|http://a/2|1|null", "One|null|1|3"), rows(PREFERENCES,
                new String[]{"channel_name", "channel_url", "favorite", "sort_id"}, null, "channel_name, channel_url"));
        // ParentalControl from the file is checked in the channel_preferences table, because the
        // import/export columns queried above don't include it.
        assertEquals(List.of("1"), rows(Utils.providerUris.baseUri.buildUpon().appendPath("channel_preferences").build(),
                new String[]{"parental_control"}, "channel_name='One'", null));
    }

    @Test
    public void badFilesAndModesOfImport() throws Exception {
        String reexport = "Unknown configuration format. Export the configuration again.";
        // Each case pairs a file body with the single message the import must report. A wrong
        // root, a missing version and truncated XML all ask for a new export, while version 3 asks
        // for an app update.
        String[][] cases = {
            {"<Other version=\"2\"/>", reexport},
            {"<IptvConfig/>", reexport},
            {"<IptvConfig version=\"2\"><Playlists>", reexport},
            {"<IptvConfig version=\"3\"><Playlists><Playlist><Url>http://p/n.m3u</Url></Playlist></Playlists></IptvConfig>",
                "The configuration comes from a newer version. Update the app."},
        };
        for (String[] c : cases) {
            LoadResult<Boolean, List<String>> result = (LoadResult<Boolean, List<String>>)
                    new ConfigLoader(PlaylistLoadTest.app(), PlaylistLoadTest.file("config.xml", c[0]), 0).loadInBackground();
            assertEquals(c[0], List.of(c[1]), result.second);
        }
        // A path that doesn't exist gets the same re-export message as an unreadable file.
        LoadResult<Boolean, List<String>> result = (LoadResult<Boolean, List<String>>)
                new ConfigLoader(PlaylistLoadTest.app(), "/nonexistent/config.xml", 0).loadInBackground();
        assertEquals(List.of(reexport), result.second);

        // Place last puts the imported playlists after those stored, keeping their order.
        PlaylistPrefs.getInstance(PlaylistLoadTest.app()).saveRecentPlaylist(
                new Playlist(-1, "http://p/old.m3u", "Old", StringUtils.EMPTY, null), 5000);
        new ConfigLoader(PlaylistLoadTest.app(), PlaylistLoadTest.file("config.xml", "<IptvConfig version=\"2\"><Playlists>"
                + "<Playlist><Url>http://p/a.m3u</Url><AccessTime>10</AccessTime></Playlist>"
                + "<Playlist><Url>http://p/b.m3u</Url><AccessTime>20</AccessTime></Playlist></Playlists></IptvConfig>"), 2)
                .loadInBackground();
        assertEquals(List.of("http://p/old.m3u", "http://p/n.m3u", "http://p/b.m3u", "http://p/a.m3u"),
                urls(PlaylistPrefs.getInstance(PlaylistLoadTest.app()).getActivePlaylists()));
    }

    @Test
    public void importReadsSourcesAndProxiesWithOtherAttributes() throws Exception {
        // A proxy in use with none set up plays nothing when there's nobody to ask.
        prefs().edit().putBoolean("proxy_use", true).commit();
        // With proxy_use on, no proxy rows and null as the second argument, resolving a multicast
        // address gives null.
        assertEquals(null, e.a.a.a.a.dialogs.ProxyDialogFragment.resolveProxyUri(PlaylistLoadTest.app(), null,
                "udp://@239.1.1.1:5004"));

        // Here the source and the proxies carry id attributes instead of active ones.
        new ConfigLoader(PlaylistLoadTest.app(), PlaylistLoadTest.file("config.xml", "<IptvConfig version=\"2\">"
                + "<EpgSources><EpgSource id=\"1\"><Url>http://e/a.xml</Url></EpgSource></EpgSources>"
                + "<UdpProxies id=\"1\"><UdpProxy id=\"2\"><Name>P</Name><Host>proxy.lan</Host><Port>4022</Port>"
                + "<Type>1</Type></UdpProxy></UdpProxies></IptvConfig>"), 0).loadInBackground();
        // Without active="true" the EPG source is stored disabled, while the proxy is still
        // imported.
        assertEquals(List.of("http://e/a.xml|0"),
                rows(Utils.providerUris.tvgSourcesUri(), new String[]{"url", "enabled"}, "type=2", null));
        assertEquals(List.of("proxy.lan"), rows(PROXIES, new String[]{"host"}, null, null));
    }

    @Test
    public void folderPickerConfirmsTheFolderBackLeadsTo() throws Exception {
        // The picker starts in dir. Selecting sub and then pressing back must return to dir, and
        // the confirm button then returns dir's path as the result data.
        File dir = new File(PlaylistLoadTest.app().getCacheDir(), "pick");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        SelectDirectoryActivity picker = Robolectric.buildActivity(SelectDirectoryActivity.class,
                new Intent().putExtra("PATH_CHANGE", dir.getPath())).setup().get();
        picker.onFileSelected(sub);
        shadowOf(Looper.getMainLooper()).idle();
        picker.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(ResourceIds.confirm_folder_button).performClick();
        assertEquals(dir.getPath(), shadowOf(picker).getResultIntent().getData().getPath());
    }

    static List<String> urls(Playlist[] playlists) {
        // Delegates to IptvProviderTest.urls, so both tests read playlist URLs the same way.
        return IptvProviderTest.urls(playlists);
    }
}
