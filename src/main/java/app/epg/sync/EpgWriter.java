/*
 * Base class for loaders that write one source's programmes through a DatabaseHelper write queue.
 * The constructor reads the source's existing channel identifier rows and channel names once.
 * While parsing, subclasses resolve channels with loadChannel and hand events to addEvent, which
 * buffers up to batchSize of them. flush then posts each full batch as an InsertProgramsTask.
 * finish checks whether anything is out of date and, if so, deletes programmes that ended more
 * than ten days before the session time. It then lets the subclass commit its last batch, flushes,
 * and queues channel and channel-name updates.
 */
package app.epg.sync;

import android.content.ContentResolver;
import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;

import app.core.epg.PendingItem;
import app.core.factory.Utils;
import app.epg.index.IndexHolder;
import app.epg.index.LookupIndex;
import app.future.SettableFuture;
import app.tvg.cache.ChannelState;
import app.tvg.cache.SourceState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

public abstract class EpgWriter {
  /**
   * Keyed by string_id and holding one state per channel row of this source; loadChannel adds
   * placeholder entries for new ids.
   */
  public final Map<String, ChannelState> existingChannels;
  /**
   * Maps a channel name to its channel row id. When a name appears twice, the last row read wins.
   */
  public final Map<String, Long> channelIds;

  public final EpgWriterConfig params;
  public final ContentResolver resolver;
  public final IndexHolder matcher;
  public final DatabaseHelper writeQueue;
  public final SourceState source;

  /**
   * Parallel buffers of length batchSize: slot i of pendingChannels is the channel for the event
   * in slot i of pendingItems.
   */
  public final ChannelState[] pendingChannels;
  public final PendingItem[] pendingItems;
  public int pendingCount = 0;

  /**
   * finish() queues an UpdateChannelNamesTask only when this is non-empty and its key set differs
   * from channelIds'. LinkedHashMap keeps the order in which names were added.
   */
  public final Map<String, ChannelState> changedChannels = new LinkedHashMap<>();

  public EpgWriter(EpgWriterConfig params, SourceState source) {
    this.params = params;
    this.resolver = params.resolver;
    this.matcher = params.matcher;
    this.writeQueue = params.writeQueue;
    this.source = source;

    long sourceId = source.sourceId;
    
    // Load existing channels
    Map<String, ChannelState> channels = new HashMap<>();
    Cursor c = null;
    try {
      c = this.resolver.query(Utils.getChannelIdsUri(),
          new String[]{
              /* 0 */ "_id",
              /* 1 */ "string_id",
              /* 2 */ "last_modified",
              /* 3 */ "time_zone",
              /* 4 */ "lang",
          },
          /*selection*/ "source_id=?",
          new String[]{String.valueOf(sourceId)},
          null);
      if (c != null) {
        int idxId = c.getColumnIndex("_id");
        int idxStringId = c.getColumnIndex("string_id");
        int idxModified = c.getColumnIndex("last_modified");
        int idxTz = c.getColumnIndex("time_zone");
        int idxLang = c.getColumnIndex("lang");
        while (c.moveToNext()) {
          long id = c.getLong(idxId);
          String stringId = c.getString(idxStringId);
          long lastModified = c.getLong(idxModified);
          int tz = c.getInt(idxTz);
          String lang = c.getString(idxLang);
          channels.put(stringId, new ChannelState(id, lastModified, tz, lang));
        }
      }
    } finally {
      if (c != null) c.close();
    }
    this.existingChannels = channels;

    // Load channel names
    Map<String, Long> names = new HashMap<>();
    ContentResolver cr = resolver;
    long sid = source.sourceId;
    
    try {
        // Unlike buildLookup, this takes names of every channel in the source, including rows
        // whose last_modified is still 0.
        c = cr.query(Utils.getChannelNamesUri(),
                new String[]{"name", "channel_id"},
                "channel_id IN (SELECT _id FROM channel_identifiers WHERE source_id=?)",
                new String[]{String.valueOf(sid)},
                null);
        if (c != null) {
            int idxName = c.getColumnIndex("name");
            int idxCid = c.getColumnIndex("channel_id");
            while (c.moveToNext()) {
                String name = c.getString(idxName);
                long cid = c.getLong(idxCid);
                names.put(name, cid);
            }
        }
    } finally {
        if (c != null) c.close();
    }
    this.channelIds = names;

    int bufferSize = params.batchSize;
    this.pendingChannels = new ChannelState[bufferSize];
    this.pendingItems = new PendingItem[bufferSize];
  }

  public void checkCancelled() {
    // Called at each flush and during finish, so a stopped token aborts the import with
    // CancellationException.
    if (params.cancelToken.isStopped()) throw new CancellationException();
  }

  public boolean isKnownChannel(String channelName) {
    if (channelName == null) return false;
    // matcher.index must hold a LookupIndex here; the name is checked in byName, with
    // byNormalizedName as the fallback map.
    LookupIndex index = (LookupIndex) matcher.index;
    return LookupIndex.lookupWithFallback(channelName, index.byName, index.byNormalizedName) != null;
  }

  public final void flush() {
    checkCancelled();
    if (pendingCount > 0) {
      // The buffered slots are copied because the buffers are reused as soon as the task is
      // queued; the task gets arrays of exactly pendingCount length.
      ChannelState[] channels = new ChannelState[pendingCount];
      System.arraycopy(pendingChannels, 0, channels, 0, pendingCount);
      PendingItem[] items = new PendingItem[pendingCount];
      System.arraycopy(pendingItems, 0, items, 0, pendingCount);
      
      InsertProgramsTask task = new InsertProgramsTask(writeQueue, channels, items);
      try {
        writeQueue.queue.put(task);
      } catch (InterruptedException e) {
        // Rethrows the InterruptedException unchanged even though flush declares no checked
        // exceptions.
        throw sneakyThrow(e);
      }
      
      pendingCount = 0;
      Arrays.fill(pendingItems, null);
    }
  }

  public final void finish() throws IOException, InterruptedException {
    SourceState s = source;
    // The source is up to date only if it is unchanged and both loops below find every matched
    // channel's stored state in line with the source.
    boolean isUpToDate = !s.changed;
    if (isUpToDate) {
      for (Map.Entry<String, ChannelState> entry : existingChannels.entrySet()) {
        if (!matchesChannel(entry.getKey())) continue;
        if (entry.getValue().matches(s)) continue;
        isUpToDate = false;
        break;
      }
    }
    if (isUpToDate) {
      LongSparseArray<ChannelState> cachedChannels = new LongSparseArray<>();
      for (ChannelState entry : existingChannels.values()) {
        cachedChannels.put(entry.getChannelId(), entry);
      }
      for (Map.Entry<String, Long> entry : channelIds.entrySet()) {
        if (!isKnownChannel(entry.getKey())) continue;
        // Maps a known name to its channel's cached state by row id. A name whose id has no cached
        // state also counts as out of date.
        ChannelState cachedChannel = cachedChannels.get(entry.getValue());
        if (cachedChannel == null || !cachedChannel.matches(s)) {
          isUpToDate = false;
          break;
        }
      }
    }
    if (isUpToDate) return;
    // Ten days is 864,000,000 ms, which still fits in int arithmetic, so programmes that ended
    // before currentTime minus ten days are deleted.
    long validTimeMs = params.currentTime - 1000 * 60 * 60 * 24 * 10;
    this.resolver.delete(Utils.getProgramsUri(),
        /*where*/ "end_time<=?",
        /*selectionArgs*/ new String[]{String.valueOf(validTimeMs)});
    // The subclass commits its last parsed events first, so that flush below picks them up from
    // the buffer.
    commitBatch();
    checkCancelled();
    flush();
    ArrayList<ChannelState> updatedEntries = new ArrayList<>();
    // Only entries flagged changed, for example through applySourceVersion, are sent in the
    // channel update.
    for (ChannelState entry : existingChannels.values()) {
      if (entry.changed) {
        updatedEntries.add(entry);
      }
    }
    if (updatedEntries.size() > 0) {
      UpdateChannelsTask channelsUpdate = new UpdateChannelsTask(writeQueue, s, updatedEntries);
      writeQueue.queue.put(channelsUpdate);
    }
    // No names task is queued when nothing changed or when the changed names cover exactly the
    // stored ones.
    if (!changedChannels.isEmpty() && !channelIds.keySet().equals(changedChannels.keySet())) {
      UpdateChannelNamesTask channelNamesUpdate =
          new UpdateChannelNamesTask(writeQueue, s, changedChannels);
      writeQueue.queue.put(channelNamesUpdate);
    }
  }

  public abstract void commitBatch() throws IOException;

  /**
   * An unknown id queues one insert and stores a PendingChannelState placeholder (id 0) tied to the
   * future. Repeated ids then reuse the placeholder instead of inserting again.
   */
  public ChannelState loadChannel(String id) {
    ChannelState entry = existingChannels.get(id);
    if (entry == null) {
      // Unknown channel: queue its insertion and use a placeholder until its id is known.
      SettableFuture<Pair<Long, Exception>> settableFuture = new SettableFuture<>();
      InsertChannelTask task = new InsertChannelTask(writeQueue, id, source, settableFuture);
      try {
        writeQueue.queue.put(task);
      } catch (InterruptedException e) {
        throw sneakyThrow(e);
      }
      // Id 0 stands until the InsertChannelTask completes the future. Storing the placeholder
      // makes repeated ids reuse it instead of queuing another insert.
      entry = new PendingChannelState(0, settableFuture);
      existingChannels.put(id, entry);
    }
    return entry;
  }

  public boolean matchesChannel(String name) {
    // Unlike isKnownChannel, this checks only the id map and uses no fallback map.
    return name != null
        && LookupIndex.lookupWithFallback(name, ((LookupIndex) matcher.index).byId, null) != null;
  }

  /**
   * The changed flag is what makes finish() include this entry in UpdateChannelsTask.
   */
  public void applySourceVersion(ChannelState entry) {
    SourceState s = source;
    entry.lastModified = s.lastModified;
    entry.timeZoneOffset = s.timeZoneOffset;
    entry.language = s.language;
    entry.changed = true;
  }

  public void addEvent(ChannelState channel, PendingItem item) {
    // The buffer is never full on entry, because flush resets pendingCount as soon as it reaches
    // the buffer length. With batchSize 3, the third call fills slot 2, pendingCount becomes 3,
    // and flush runs.
    pendingChannels[pendingCount] = channel;
    pendingItems[pendingCount] = item;
    if (++pendingCount == pendingItems.length) {
      flush();
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At the call sites T is inferred as RuntimeException, and the cast is erased, so the original
    // checked exception is thrown as is.
    throw (T) thrown;
  }
}
