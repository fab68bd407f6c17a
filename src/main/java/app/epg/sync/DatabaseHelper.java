package app.epg.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import androidx.collection.LongSparseArray;

import app.core.epg.PendingItem;
import app.tvg.cache.ChannelState;
import app.core.factory.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Runs the queued database tasks one after another on a single background thread.
 */
public class DatabaseHelper {
  public static final String TAG = DatabaseHelper.class.getSimpleName();
  /** Ends the background thread when taken from the queue. */
  public static final Runnable STOP_QUEUE_TASK = new Runnable() {
    @Override
    public void run() {
    }
  };

  public static final Uri contentUri = Utils.getChannelIdsUri();

  public final ValuesBuilder writer;
  public final LongSparseArray<Long> lastEndTimes;
  public final ContentResolver resolver;
  public BlockingQueue<Runnable> queue;
  public final Thread thread;

  public interface ValuesBuilder {
    ContentValues[] buildValues(
        ChannelState[] channels,
        PendingItem[] programs);
  }

  /**
   * @param resolver     ContentResolver object.
   * @param writer       The ValueBuilder to be used for finding values to be inserted.
   * @param cacheSize    Initial capacity of the per-channel end time cache.
   * @param queueCapacity Capacity of the task queue.
   */
  public DatabaseHelper(
      ContentResolver resolver,
      ValuesBuilder writer,
      int cacheSize,
      int queueCapacity) {
    this.resolver = resolver;
    this.writer = writer;
    // Holds at most queueCapacity tasks.
    queue = new ArrayBlockingQueue<Runnable>(queueCapacity);
    lastEndTimes = new LongSparseArray<>(cacheSize);
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          while (true) {
            // Tasks run one at a time in queue order, so each sees the writes of the tasks before
            // it.
            Runnable task = queue.take();
            if (task == STOP_QUEUE_TASK) {
              return;
            }
            // A task that throws ends this loop and the thread, which is why each task catches its
            // own errors.
            task.run();
          }
        } catch (InterruptedException ie) {
          Log.e(TAG, "Interruption of database thread", ie);
        }
      }
    }, "TvgDatabaseHelper-thread");
    thread.start();
  }

  /**
   * Deletes each channel's stored programs that overlap the time from its earliest new start
   * time up to the earliest start time handled before for that channel.
   */
  public static void deleteOverlappingPrograms(
      DatabaseHelper helper,
      ChannelState[] channels,
      PendingItem[] programs) {

    final Uri uri = Utils.getProgramsUri();
    // channels and programs are parallel arrays of the same length.
    LongSparseArray<Long> minStartTime = new LongSparseArray<>(programs.length);

    for (int i = 0; i < programs.length; i++) {
      // This may wait for a PendingChannelState's pending id.
      long channelId = channels[i].getChannelId();
      long startTime = programs[i].getStartTime();
      Long currVal = minStartTime.get(channelId);
      if (currVal == null || startTime < currVal) {
        minStartTime.put(channelId, startTime);
      }
    }

    for (int i = 0; i < minStartTime.size(); i++) {
      long channelId = minStartTime.keyAt(i);
      long startTime = minStartTime.valueAt(i);
      // A channel not seen before gets no upper bound. Example: new start 10:00 and earlier start
      // 14:00 delete programs starting before 14:00 and ending after 10:00.
      long endTime = helper.lastEndTimes.get(channelId, Long.MAX_VALUE);
      helper.resolver.delete(
          uri,
          "channel_id=? and start_time<? and end_time>?",
          new String[]{String.valueOf(channelId), String.valueOf(endTime), String.valueOf(startTime)});
      // The next batch for this channel deletes only up to this start, keeping the programs
      // inserted now.
      helper.lastEndTimes.put(channelId, startTime);
    }
  }
}
