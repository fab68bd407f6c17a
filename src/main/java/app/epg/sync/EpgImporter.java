/*
 * Sets up and tears down the shared state for importing XMLTV programme data into the content
 * provider. The constructor empties or creates a "jtv" cache directory and keeps the resolver,
 * index, cancel token and sizes. Each createSession call builds a ValuesBuilder that turns
 * XmlProgramme items into program rows and starts a fresh DatabaseHelper write queue. It then
 * wraps everything in an EpgWriterConfig for an XmlSourceLoader. release() sends STOP_QUEUE_TASK
 * to the current and every replaced queue and joins their threads.
 */
package app.epg.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import app.core.epg.PendingItem;
import app.core.factory.Utils;
import app.epg.index.IndexHolder;
import app.epg.xmltv.XmlProgramme;
import app.tvg.cache.ChannelState;
import app.tvg.cache.SourceState;
import app.util.CancelToken;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EpgImporter {
  public final ContentResolver resolver;
  public final IndexHolder matcher;
  public final File cacheDir;
  public final CancelToken cancelToken;
  public final int batchSize;
  public final int queueSize;

  /**
   * release() stops the write threads only when the decrement lands exactly on zero.
   */
  public int refCount;
  public DatabaseHelper writeQueue;
  /** Queues that a later session replaced in writeQueue; release() stops them too. */
  public final List<DatabaseHelper> replacedQueues = new ArrayList<>();
  /**
   * Captured once, so every session started by this importer passes the same value as
   * EpgWriterConfig.currentTime. EpgWriter.finish then computes its cutoff for pruning old
   * programmes from it.
   */
  public long startTime = System.currentTimeMillis();

  public EpgImporter(Context context,
                     IndexHolder indexHolder,
                     CancelToken cancelToken,
                     int batchSize,
                     int queueSize) {
    this.resolver = context.getContentResolver();
    this.matcher = indexHolder;
    // The directory lives under the app cache. Its contents are cleared on every construction, so
    // files from an earlier import never carry over.
    File cacheDir = new File(context.getCacheDir(), "jtv");
    if (cacheDir.exists()) {
      FileUtils.clearDirectory(cacheDir);
    } else {
      cacheDir.mkdirs();
    }
    this.cacheDir = cacheDir;
    this.cancelToken = cancelToken;
    this.batchSize = batchSize;
    this.queueSize = queueSize;
  }

  public void release() throws InterruptedException {
    if (--refCount == 0) {
      if (writeQueue != null) {
        // put can block while the queue already holds queueSize tasks. join then waits for that
        // writer thread to end, so release() returns only once it has.
        writeQueue.queue.put(DatabaseHelper.STOP_QUEUE_TASK);
        writeQueue.thread.join();
      }
      // Replaced queues are stopped one after another, after the current one.
      for (DatabaseHelper queue : replacedQueues) {
        queue.queue.put(DatabaseHelper.STOP_QUEUE_TASK);
        queue.thread.join();
      }
    }
  }

  public XmlSourceLoader createSession(SourceState source, InputStream inputStream) {
    DatabaseHelper.ValuesBuilder builder = new DatabaseHelper.ValuesBuilder() {
      @Override
      public ContentValues[] buildValues(
          ChannelState[] channels,
          PendingItem[] items) {
        // items[i] pairs with channels[i], which supplies the channel id. Optional fields are left
        // out when null or empty rather than stored empty.
        ContentValues[] values = new ContentValues[items.length];
        for (int i = 0; i < items.length; ++i) {
          // Items reaching this builder must be XmlProgramme instances; any other PendingItem
          // fails the cast with ClassCastException.
          XmlProgramme item = (XmlProgramme) items[i];
          ContentValues out = new ContentValues();
          values[i] = out;
          out.put("start_time", item.start);
          out.put("end_time", item.stop);
          out.put("title", item.title);
          {
            String subtitle = item.subTitle;
            if (!StringUtils.isEmpty(subtitle))
              out.put("subtitle", subtitle);
          }
          {
            String desc = item.desc;
            if (!StringUtils.isEmpty(desc)) out.put("description", desc);
          }
          {
            String iconSrc = item.iconSrc;
            if (!StringUtils.isEmpty(iconSrc)) out.put("icon", iconSrc);
          }
          {
            List<String> categories = item.categories;
            if (categories != null && !categories.isEmpty()) {
              // The category list is stored as a single joined string, not as separate rows.
              out.put("categories", Utils.joinWithSeparator(categories));
            }
          }
          out.put("channel_id", channels[i].getChannelId());
        }
        return values;
      }
    };
    // Each session replaces writeQueue; the replaced queue is kept for release() to stop.
    if (writeQueue != null)
      replacedQueues.add(writeQueue);
    // The builder above is bound to this queue, so rows queued through it are always built from
    // XmlProgramme items.
    writeQueue = new DatabaseHelper(resolver, builder, batchSize, queueSize);
    EpgWriterConfig params = new EpgWriterConfig(
        resolver, matcher, writeQueue, batchSize, startTime, cancelToken);
    return new XmlSourceLoader(params, source, inputStream);
  }
}
