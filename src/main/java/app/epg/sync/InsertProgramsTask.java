package app.epg.sync;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import app.core.epg.PendingItem;
import app.tvg.cache.SourceEntry;
import app.core.factory.Utils;

/**
 * Replaces overlapping stored programs with a new batch.
 */
public class InsertProgramsTask implements Runnable {
  public final DatabaseHelper helper;
  public final SourceEntry[] programInfos;
  public final PendingItem[] schedules;

  public InsertProgramsTask(
      DatabaseHelper helper,
      SourceEntry[] programInfos,
      PendingItem[] schedules) {
    this.helper = helper;
    this.programInfos = programInfos;
    this.schedules = schedules;
  }

  @Override
  public void run() {
    try {
      // This must run before the insert, or the delete would also remove the new rows, since they
      // overlap their own range.
      DatabaseHelper.deleteOverlappingPrograms(helper, programInfos, schedules);
      final Uri uri = Utils.getProgramsUri();
      // programInfos and schedules are parallel arrays, one channel entry per program.
      ContentValues[] values = helper.writer.buildValues(programInfos, schedules);
      helper.resolver.bulkInsert(uri, values);
    } catch (Exception error) {
      Log.e(DatabaseHelper.TAG, "Error inserting program", error);
    }
  }
}
