/*
 * Inserts one channel identifier row for a source on the database thread and hands the result to a
 * future, so the caller learns the new row id or the error without blocking on the insert itself.
 */
package app.epg.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import androidx.core.util.Pair;

import app.future.SettableFuture;
import app.tvg.cache.SourceState;

public class InsertChannelTask implements Runnable {
  public final DatabaseHelper helper;
  public final String stringId;
  public final SourceState source;
  public final SettableFuture<Pair<Long, Exception>> callback;

  public InsertChannelTask(
      DatabaseHelper helper,
      String channelId,
      SourceState source,
      SettableFuture<Pair<Long, Exception>> callback) {

    this.helper = helper;
    this.stringId = channelId;
    this.source = source;
    this.callback = callback;
  }

  @Override
  public void run() {
    try {
      ContentValues values = new ContentValues();
      values.put("string_id", stringId);
      values.put("source_id", source.sourceId);
      // New rows start with last_modified 0; the source's real value is written only when an
      // UpdateChannelsTask later runs for this channel.
      values.put("last_modified", 0L);

      Uri uri = helper.resolver.insert(DatabaseHelper.contentUri, values);
      // The id is the trailing numeric segment of the returned URI; a null or non-numeric URI
      // throws here and is reported through the catch.
      long key = ContentUris.parseId(uri);
      // Exactly one half of the pair is set: the row id on success, the exception on failure.
      callback.complete(new Pair<Long, Exception>(key, null));
    } catch (Exception error) {
      Log.e(DatabaseHelper.TAG, "Error inserting channel", error);
      callback.complete(new Pair<Long, Exception>(null, error));
    }
  }
}
