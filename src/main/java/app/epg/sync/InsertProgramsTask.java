/*
 * Writes a batch of programs on the database thread, first clearing stored programs that overlap
 * the batch per channel and then bulk-inserting rows built by the helper's ValuesBuilder.
 */
package app.epg.sync;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import app.core.epg.PendingItem;
import app.tvg.cache.ChannelState;
import app.core.factory.Utils;

public class InsertProgramsTask implements Runnable {
  public final DatabaseHelper helper;
  public final ChannelState[] channels;
  public final PendingItem[] programs;

  public InsertProgramsTask(
      DatabaseHelper helper,
      ChannelState[] channels,
      PendingItem[] programs) {
    this.helper = helper;
    this.channels = channels;
    this.programs = programs;
  }

  @Override
  public void run() {
    try {
      // The delete must come first, otherwise it would also remove the rows just inserted; it also
      // records each channel's earliest start in lastEndTimes.
      DatabaseHelper.deleteOverlappingPrograms(helper, channels, programs);
      final Uri uri = Utils.getProgramsUri();
      // channels and programs are parallel arrays, one channel entry per program.
      ContentValues[] values = helper.writer.buildValues(channels, programs);
      helper.resolver.bulkInsert(uri, values);
    } catch (Exception error) {
      // Failures are only logged, so the batch is dropped with no retry.
      Log.e(DatabaseHelper.TAG, "Error inserting program", error);
    }
  }
}
