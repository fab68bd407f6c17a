/*
 * Defines and migrates the iptv.db schema, version 28. onUpgrade is a switch with no breaks:
 * entering at case oldVersion runs every later step to the end, and newVersion is never read. A
 * fresh database, which onCreate sends in at version 0, is built by replaying every step. onOpen
 * switches on foreign-key enforcement, so the playlist_id ON DELETE CASCADE references take
 * effect.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.tvg.playlist.PlaylistType;

public class PlaylistDbHelper extends PlaylistDbHelperBase {

    public final Context context;

    public PlaylistDbHelper(Context context) {
        // Raising 28 requires a new "case 28" step at the end of onUpgrade.
        super(context, "iptv.db", null, 28);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite foreign-key enforcement is per connection, so it must be set again on every open.
        super.onOpen(db);
        // Enable foreign keys
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Fall-through is deliberate. For example, oldVersion 25 runs steps 25, 26 and 27, and
        // oldVersion 0 runs all of them.
        switch (oldVersion) {
            case 0:
                // ON CONFLICT REPLACE means saving an existing URL again replaces its row instead
                // of failing.
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,playlist_url TEXT NOT NULL,playlist_access_time INTEGER NOT NULL,UNIQUE (playlist_url) ON CONFLICT REPLACE)");

                db.execSQL("CREATE TABLE tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL,type INTEGER NOT NULL,enabled INTEGER NOT NULL,playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE,UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)");

            case 1:
                db.execSQL("CREATE TABLE tvg_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT,tvg_url TEXT NOT NULL,UNIQUE (tvg_url) ON CONFLICT REPLACE)");

            case 2:
                db.execSQL("CREATE TABLE custom_logos (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,uri TEXT NOT NULL,UNIQUE (name) ON CONFLICT REPLACE)");

            case 3:
            // Versions 3 to 6 share one step. It drops and recreates channels, so channel rows
            // from those versions are discarded. From version 0 the DROP finds nothing.
            case 4:
            case 5:
            case 6:
                db.execSQL("DROP TABLE IF EXISTS channels");
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL,number INTEGER NOT NULL,name TEXT NOT NULL,category TEXT,logo TEXT,tvg_id TEXT,tvg_name TEXT,tvg_shift INTEGER NOT NULL,normalized_name TEXT)");
                // IF NOT EXISTS, because the path from version 0 already created this table in
                // step 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL,type INTEGER NOT NULL,enabled INTEGER NOT NULL,playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE,UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)");

            case 7:
                db.execSQL("ALTER TABLE playlists ADD COLUMN name TEXT");

            case 8:
                // COLLATE NOCASE makes channel_name comparisons in this table ignore ASCII case,
                // including the name lookups in the write tasks.
                db.execSQL("CREATE TABLE channel_preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT,channel_name TEXT NOT NULL COLLATE NOCASE,logo_uri TEXT,favorite INTEGER)");

                // Copying the logos and dropping the old table happen together, so a failure
                // cannot drop custom_logos after a partial copy.
                db.beginTransaction();
                try {
                    db.execSQL("INSERT INTO channel_preferences (channel_name, logo_uri) SELECT name, uri FROM custom_logos");
                    db.execSQL("DROP TABLE custom_logos");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            case 9:
                db.execSQL("ALTER TABLE channels ADD COLUMN playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE");

                // Existing channels are given the most recently accessed playlist. With no
                // playlists the subquery is NULL and playlist_id stays NULL.
                db.execSQL("UPDATE channels SET playlist_id=(SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1) WHERE playlist_id IS NULL");

                db.beginTransaction();
                try {
                    // Rebuilds tvg_sources through rename, create, copy and drop. Copied rows get
                    // a NULL playlist_id, because only url, type and enabled are copied.
                    db.execSQL("ALTER TABLE tvg_sources RENAME TO tvg_sources_old");

                    db.execSQL("CREATE TABLE tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL,type INTEGER NOT NULL,enabled INTEGER NOT NULL,playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE,UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)");

                    db.execSQL("INSERT INTO tvg_sources(url,type,enabled) SELECT url,type,enabled FROM tvg_sources_old");

                    db.execSQL("DROP TABLE tvg_sources_old");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            case 10:
            case 11:
                // IF NOT EXISTS lets this shared step run on a database that already has the
                // table.
                db.execSQL("CREATE TABLE IF NOT EXISTS udp_proxies (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,host TEXT NOT NULL,port INTEGER NOT NULL,type INTEGER NOT NULL, UNIQUE (host,port) ON CONFLICT REPLACE)");

                // Moves the single proxy kept in preferences into a row. The id that insert
                // returns (the new row id, or -1 on failure) is stored under proxy_id in the
                // default SharedPreferences.
                AppPrefs prefs = AppPrefs.getInstance(context);
                String host = prefs.getProxyIpAddress();
                int port = prefs.getProxyPort();
                // The type defaults to 1 when the preference is unset.
                int type = prefs.prefs.getInt("proxy_type", 1);
                // No row is made when the host is empty or the port is negative.
                if (!TextUtils.isEmpty(host) && port >= 0) {
                    ContentValues values = new ContentValues();
                    values.put("host", host);
                    values.put("port", port);
                    values.put("type", type);

                    long id = db.insert("udp_proxies", null, values);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit().putLong("proxy_id", id).apply();
                }
                db.execSQL("ALTER TABLE channels ADD COLUMN http_user_agent TEXT");

            case 12:
                // Global tvg sources, those with a NULL playlist_id, are marked -1. Step 21 later
                // returns the type 2 ones to NULL.
                ContentValues values = new ContentValues();
                values.put("playlist_id", -1);
                db.update("tvg_sources", values, "playlist_id is NULL", null);

            case 13:
                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN parental_control INTEGER");

            case 14:
                db.execSQL("CREATE TABLE video_preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL COLLATE NOCASE,codec INTEGER,aspect_ratio INTEGER,audio_track INTEGER,subtitles_track INTEGER)");

            case 15:
                db.execSQL("ALTER TABLE playlists ADD COLUMN update_time INTEGER NOT NULL DEFAULT 0");

            case 16:
                db.execSQL("CREATE TABLE channel_preferences_by_url (_id INTEGER PRIMARY KEY AUTOINCREMENT,channel_url TEXT,favorite INTEGER,sort_id INTEGER DEFAULT NULL,UNIQUE (channel_url) ON CONFLICT REPLACE)");
                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN sort_id INTEGER DEFAULT NULL");

            case 17:
                // Remaps codec 2 to 3 and shifts every audio_track down by one, so 1 becomes 0.
                // NULL tracks stay NULL.
                db.execSQL("UPDATE video_preferences SET codec=3 WHERE codec=2");
                db.execSQL("UPDATE video_preferences SET audio_track=audio_track-1");

            case 18:
                db.execSQL("ALTER TABLE video_preferences ADD COLUMN chromecast_codec INTEGER");

            case 19:
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_type INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_template TEXT");
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_days INTEGER DEFAULT 0");
                // Sets every existing playlist to the AUTODETECT code. The int constant is
                // concatenated straight into the SQL.
                db.execSQL("UPDATE playlists SET catchup_type = " + PlaylistType.AUTODETECT.code);

            case 20:
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_type INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_template TEXT");
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_days INTEGER DEFAULT 0");
                db.execSQL("UPDATE channels SET catchup_type = " + PlaylistType.AUTODETECT.code);

            case 21:
                ContentValues nullPlaylistValues = new ContentValues();
                // The Long cast selects the put overload that stores a null.
                nullPlaylistValues.put("playlist_id", (Long) null);

                // Only type 2 sources marked -1 go back to NULL; other types keep -1.
                db.update("tvg_sources", nullPlaylistValues,
                        "type=? AND playlist_id=?",
                        new String[] {String.valueOf(2), String.valueOf(-1)});

            case 22:
                // SQLite allows adding a NOT NULL column only with a non-null default, hence
                // DEFAULT 0.
                db.execSQL("ALTER TABLE tvg_sources ADD COLUMN last_updated INTEGER NOT NULL DEFAULT 0");

                Cursor epgCursor = null;
                try {
                    // Copies last_modified from the sources provider into last_updated for each
                    // matching url. Sources not found there keep 0. getColumnIndexOrThrow throws
                    // when a column is missing, which ends the copy early.
                    epgCursor = context.getContentResolver().query(Utils.getSourcesUri(),
                            new String[] {"url", "last_modified"}, null, null, null);
                    if (epgCursor != null) {
                        int urlPos = epgCursor.getColumnIndexOrThrow("url");
                        int updateTimePos = epgCursor.getColumnIndexOrThrow("last_modified");
                        while (epgCursor.moveToNext()) {
                            String url = epgCursor.getString(urlPos);
                            long lastModified = epgCursor.getLong(updateTimePos);
                            // Reuses the values variable declared in case 12. All cases share one
                            // scope, and it is assigned here before use, so jumping past its
                            // initializer is legal.
                            values = new ContentValues();
                            values.put("last_updated", lastModified);
                            db.update("tvg_sources", values, "url=?", new String[]{url});
                        }
                    }
                } catch (Throwable e) {
                    // Failures are ignored; the upgrade goes on with the remaining steps
                } finally {
                    if (epgCursor != null)
                        epgCursor.close();
                }

            case 23:
                // Channels without a tvg_name take their display name, so lookups by tvg_name
                // cover them too.
                db.execSQL("UPDATE channels SET tvg_name=name WHERE tvg_name IS NULL");

            case 24:
                // The default of 100 fills every existing row.
                db.execSQL("ALTER TABLE video_preferences ADD COLUMN scale INTEGER NOT NULL DEFAULT 100");

            case 25:
                // delete rows whose playlist no longer exists
                db.execSQL("DELETE FROM channels WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
                // Global sources with a NULL playlist_id are kept. In the channels delete above, a
                // NULL playlist_id makes NOT IN evaluate to NULL, so those rows survive too.
                db.execSQL("DELETE FROM tvg_sources WHERE playlist_id IS NOT NULL AND playlist_id NOT IN (SELECT _id FROM playlists)");

            case 26:
                // index the playlist_id columns
                db.execSQL("CREATE INDEX tvg_sources_index ON tvg_sources(playlist_id)");
                // No IF NOT EXISTS here; this relies on each step running only once per database.
                db.execSQL("CREATE INDEX channels_index ON channels(playlist_id)");

            case 27:
                // Favorites are saved with both the channel name and URL, whichever table keeps them
                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN channel_url TEXT");
                // Lets each table hold the other's key, so a favorite can be matched by both name
                // and URL.
                db.execSQL("ALTER TABLE channel_preferences_by_url ADD COLUMN channel_name TEXT");
        }
    }
}
