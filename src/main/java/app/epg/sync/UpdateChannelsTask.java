/*
 * Copies a source's last_modified, time zone offset and language onto the listed channel rows,
 * matched by _id.
 */
package app.epg.sync;

import android.content.ContentValues;
import android.util.Log;

import app.tvg.cache.ChannelState;
import app.tvg.cache.SourceState;
import app.core.factory.Utils;

import java.util.List;

public class UpdateChannelsTask implements Runnable {
  public final DatabaseHelper helper;
  public final SourceState source;
  public final List<ChannelState> channels;

  public UpdateChannelsTask(
      DatabaseHelper helper,
      SourceState source,
      List<ChannelState> channels) {
    this.helper = helper;
    this.source = source;
    this.channels = channels;
  }

  @Override
  public void run() {
    try {
      // One shared set of values is applied to every row, as all channels come from the same
      // source.
      ContentValues values = new ContentValues();
      values.put("last_modified", source.lastModified);
      values.put("time_zone", source.timeZoneOffset);
      values.put("lang", source.language);

      // Ids keep the list's order; reading them may block until pending channel ids arrive.
      long[] ids = new long[channels.size()];
      for (int i = 0; i < channels.size(); i++) {
        // This may wait for a PendingChannelState's pending id.
        ids[i] = channels.get(i).getChannelId();
      }
      Utils.updateInChunks(helper.resolver, DatabaseHelper.contentUri, values, "_id", ids);
    } catch (Exception error) {
      // Errors are only logged, and rows already updated stay updated.
      Log.e(DatabaseHelper.TAG, "Error updating channels", error);
    }
  }
}
