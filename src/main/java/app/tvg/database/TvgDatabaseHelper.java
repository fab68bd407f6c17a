/*
 * Creates and versions the SQLite schema for sources, channels, names and programs. Tables are
 * linked by cascading foreign keys, so deleting a source row removes its actual_sources and
 * channel_identifiers rows and, through those, their names and programs. Any schema version change
 * drops everything, including cached files, and rebuilds.
 */
package app.tvg.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.FileUtils;
import app.tvg.cache.CacheDirectory;

public class TvgDatabaseHelper extends SQLiteOpenHelper {

    public final Context context;

    public TvgDatabaseHelper(Context context) {
        // Version 8 of database file tvg.db; raising the version runs onUpgrade, which erases all
        // stored data.
        super(context, "tvg.db", null, 8);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()) { // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        db.execSQL("CREATE TABLE sources ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "url TEXT NOT NULL,"
                + "last_modified INTEGER NOT NULL,"
                + "time_zone INTEGER NOT NULL DEFAULT 1,"
                + "lang TEXT "
                + ")");

        db.execSQL("CREATE TABLE actual_sources ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "source_id INTEGER NOT NULL REFERENCES "
                + "sources(_id) ON DELETE CASCADE"
                + ")");

        db.execSQL("CREATE TABLE channel_identifiers ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "string_id TEXT NOT NULL,"
                + "source_id INTEGER NOT NULL REFERENCES "
                + "sources(_id) ON DELETE CASCADE,"
                + "last_modified INTEGER NOT NULL,"
                + "time_zone INTEGER NOT NULL DEFAULT 1,"
                + "lang TEXT "
                + ")");

        // NOCASE collation makes comparisons on this column ignore ASCII case.
        db.execSQL("CREATE TABLE channel_names ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "channel_id INTEGER NOT NULL REFERENCES "
                + "channel_identifiers(_id) ON DELETE CASCADE,"
                + "name TEXT NOT NULL COLLATE NOCASE"
                + ")");

        db.execSQL("CREATE TABLE programs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "channel_id INTEGER NOT NULL REFERENCES "
                + "channel_identifiers(_id) ON DELETE CASCADE,"
                + "start_time INTEGER NOT NULL,"
                + "end_time INTEGER NOT NULL,"
                + "title TEXT NOT NULL,"
                + "subtitle TEXT,"
                + "description TEXT,"
                + "categories TEXT,"
                + "icon TEXT"
                + ")");

        // Each index covers a foreign key column, so per-source and per-channel lookups and
        // cascaded deletes avoid full table scans.
        db.execSQL("CREATE INDEX actual_sources_index ON "
                + "actual_sources(source_id)");
        db.execSQL("CREATE INDEX channel_identifiers_index ON "
                + "channel_identifiers(source_id)");
        db.execSQL("CREATE INDEX channel_names_index ON "
                + "channel_names(channel_id)");
        db.execSQL("CREATE INDEX programs_index ON "
                + "programs(channel_id)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every pair of old and new versions gets the same treatment: data is not migrated.
        db.execSQL("DROP TABLE IF EXISTS sources");
        db.execSQL("DROP TABLE IF EXISTS actual_sources");
        db.execSQL("DROP TABLE IF EXISTS channel_identifiers");
        db.execSQL("DROP TABLE IF EXISTS channel_names");
        db.execSQL("DROP TABLE IF EXISTS programs");
        // Cached guide files are deleted along with the tables, so cache and database start empty
        // together.
        FileUtils.deleteRecursively(CacheDirectory.ensureCacheDir(this.context));

        // Recreates the current schema on the emptied database.
        onCreate(db);
    }
}
