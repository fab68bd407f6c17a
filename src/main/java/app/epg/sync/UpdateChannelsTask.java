package app.epg.sync;

import android.content.ContentValues;
import android.util.Log;

import app.tvg.cache.SourceEntry;
import app.tvg.cache.SourceState;
import app.core.factory.Utils;

import java.util.List;

/**
 * Writes the source's last-modified time, time zone and language to every listed channel row.
 */
public class UpdateChannelsTask implements Runnable {
  public final DatabaseHelper helper;
  public final SourceState channelInfo;
  public final List<SourceEntry> programs;

  public UpdateChannelsTask(
      DatabaseHelper helper,
      SourceState channelInfo,
      List<SourceEntry> programs) {
    this.helper = helper;
    this.channelInfo = channelInfo;
    this.programs = programs;
  }

  @Override
  public void run() {
    try {
      ContentValues values = new ContentValues();
      values.put("last_modified", channelInfo.lastModified);
      values.put("time_zone", channelInfo.timeZoneOffset);
      values.put("lang", channelInfo.language);

      long[] ids = new long[programs.size()];
      for (int i = 0; i < programs.size(); i++) {
        // This may wait for a FutureProgram's pending id.
        ids[i] = programs.get(i).getSourceId();
      }
      // The same values are applied to each id, matched on _id.
      Utils.updateInChunks(helper.resolver, DatabaseHelper.contentUri, values, "_id", ids);
    } catch (Exception error) {
      // Failures are only logged; no row reports them.
      Log.e(DatabaseHelper.TAG, "Error updating channels", error);
    }
  }
}
