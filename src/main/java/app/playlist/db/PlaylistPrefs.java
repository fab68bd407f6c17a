package app.playlist.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.catchup.CatchupHelper;
import app.core.factory.Utils;
import app.util.StringUtils;
import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * The current playlist URL (a preference) and the stored playlists (the playlists table), most
 * recently used first.
 */
public class PlaylistPrefs {
    private static PlaylistPrefs instance;

    public final String logTag = PlaylistPrefs.class.getSimpleName();
    public final Context context;
    public final SharedPreferences preferences;

    /**
     * Stored playlists as last read, most recent first; null until read or when none are stored.
     */
    public Playlist[] recentPlaylists;

    public PlaylistPrefs(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps the application context.
     */
    public static PlaylistPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The name, or the URL when the playlist has no name.
     */
    public static String getDisplayName(String url, String name) {
        return TextUtils.isEmpty(name) ? url : name;
    }

    /**
     * The current playlist URL, or null when none was chosen.
     */
    public String getPlaylistUrl() {
        return preferences.getString("playlist_url", null);
    }

    public void setPlaylistUrl(String url) {
        preferences.edit().putString("playlist_url", url).apply();
    }

    /**
     * The stored playlists, or null when none are stored.
     */
    public Playlist[] getActivePlaylists() {
        if (recentPlaylists == null) {
            recentPlaylists = loadPlaylists();
        }
        return recentPlaylists;
    }

    /**
     * Rereads the stored playlists after a save. index is the saved playlist's position in the
     * list, -1 when it is not known; the list is read again either way.
     */
    public void updateRecentPlaylists(int index) {
        recentPlaylists = loadPlaylists();
    }

    private Playlist[] loadPlaylists() {
        Cursor cursor = context.getContentResolver().query(Utils.providerUris.playlistsUri(), null,
                null, null, "playlist_access_time DESC");
        if (cursor == null)
            return null;
        try {
            if (cursor.getCount() == 0)
                return null;
            Playlist[] playlists = new Playlist[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                playlists[i] = new Playlist(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("playlist_url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")), StringUtils.EMPTY,
                        CatchupHelper.readSettingsFromCursor(cursor, "catchup_type", "catchup_template", "catchup_days"));
            }
            return playlists;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the playlist with its access time, keeping the row (and so its id and channels) of a
     * playlist already stored under that URL.
     */
    public void saveRecentPlaylist(Playlist playlist, long accessTime) {
        ContentValues values = new ContentValues();
        values.put("playlist_access_time", accessTime);
        values.put("name", playlist.name);
        values.put("catchup_type", playlist.source != null ? playlist.source.type.code : null);
        values.put("catchup_template", playlist.source != null ? playlist.source.template : null);
        values.put("catchup_days", playlist.source != null ? playlist.source.days : 0);

        ContentResolver resolver = context.getContentResolver();
        if (resolver.update(Utils.providerUris.playlistsUri(), values, "playlist_url=?",
                new String[]{playlist.url}) == 0) {
            values.put("playlist_url", playlist.url);
            resolver.insert(Utils.providerUris.playlistsUri(), values);
        }
    }
}
