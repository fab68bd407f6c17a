/*
 * Base open helper that builds a new database by replaying the whole upgrade path from version 0.
 * It then seeds one playlist row from a legacy preference. onCreate is final, so subclasses define
 * the schema only in onUpgrade.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public abstract class PlaylistDbHelperBase extends SQLiteOpenHelper {

    /**
     * Kept so onCreate can pass the target version to onUpgrade.
     */
    public int version;

    public PlaylistDbHelperBase(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.version = version;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, version);

        // Save previous url
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((PlaylistDbHelper) this).context);

        @SuppressWarnings("deprecation")
        final String value = prefs.getString("channels_url", null);

        // When the legacy key is present, its URL becomes the first playlists row, stamped with
        // the current time.
        if (value != null) {
            final ContentValues values = new ContentValues();
            values.put("playlist_url", value);
            values.put("playlist_access_time", System.currentTimeMillis());
            db.insert("playlists", null, values);
        }
    }
}
