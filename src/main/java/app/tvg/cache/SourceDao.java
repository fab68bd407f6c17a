/*
 * Reads and writes per-URL source rows through the content resolver, returning them as SourceState
 * objects; findOrCreate builds on findByUrl, and saveState writes back only states whose changed
 * flag was set.
 */
package app.tvg.cache;

import app.core.factory.Utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SourceDao {

    public final ContentResolver resolver;

    public SourceDao(Context context) {
        this.resolver = context.getContentResolver();
        this.cacheDirectory = new CacheDirectory(context);
    }

    public final CacheDirectory cacheDirectory;

    public SourceState findOrCreate(String url) {
        SourceState sourceState = findByUrl(url);

        if (sourceState != null) {
            return sourceState;
        }

        // A new row starts at last_modified 0, so the first SourceState.update on it always sets
        // changed.
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("last_modified", 0L);
        Uri uri = this.resolver.insert(Utils.getSourcesUri(), values);

        // parseId reads the new row id from the last path segment of the returned URI; the zone
        // offset and language come from the current defaults.
        return new SourceState(ContentUris.parseId(uri),0L);
    }

    public SourceState findByUrl(String url) {
        Cursor cursor = null;
        try {
            cursor = this.resolver.query(
                    Utils.getSourcesUri(),
                    new String[]{"_id", "last_modified", "time_zone", "lang"},
                    "url=?",
                    new String[]{String.valueOf(url)},
                    null);
            // Only the first row for the URL is used; no row or a null cursor yields null.
            if (cursor != null && cursor.moveToFirst()) {

                final int idColumn = cursor.getColumnIndex("_id");
                final int lastModifiedColumn = cursor.getColumnIndex("last_modified");
                final int timeZoneColumn = cursor.getColumnIndex("time_zone");
                final int langColumn = cursor.getColumnIndex("lang");

                return new SourceState(
                        cursor.getLong(idColumn),
                        cursor.getLong(lastModifiedColumn),
                        cursor.getInt(timeZoneColumn),
                        cursor.getString(langColumn));
            } else {
                return null;
            }
        } finally {
            // Closing in finally also covers the return inside the try block.
            if (cursor != null)
                cursor.close();
        }
    }

    public void saveState(SourceState sourceState) {

        // Unchanged states cost no database write.
        if (!sourceState.changed) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put("last_modified", sourceState.lastModified);
        values.put("time_zone", sourceState.timeZoneOffset);
        values.put("lang", sourceState.language);

        // The row is addressed by its id appended to the sources URI, so no selection is needed.
        Uri uri = ContentUris.withAppendedId(Utils.getSourcesUri(), sourceState.sourceId);
        this.resolver.update(uri, values, null, null);
    }
}
