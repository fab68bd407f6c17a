package app.epg.sync;

import app.epg.schedule.ProgramItem;
import app.epg.schedule.ScheduleCache;
import app.epg.schedule.ScheduleFile;
import app.epg.schedule.ScheduleMap;
import app.epg.schedule.ScheduleSource;
import app.epg.schedule.ScheduleStore;
import app.playlist.m3u.M3uChannel;
import app.util.AppLog;
import app.util.FileUtils;
import app.tvg.cache.ChannelState;
import app.tvg.cache.SourceState;
import app.tvg.common.archive.ArchiveReader;
import app.tvg.common.stream.ArchiveEntryStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the per-channel cache files of changed channels into a scratch directory, then adds their
 * programs when the batch is committed.
 */
public final class ChannelCacheWriter extends EpgWriter {

  /**
   * Whether each channel key has changed, decided on the first file seen for it and reused for its
   * other file.
   */
  public final Map<String, Boolean> channelStates = new HashMap<>();
  public final ScheduleCache scheduleCache;

  public ChannelCacheWriter(EpgWriterConfig params, SourceState source, File directory) {
    super(params, source);
    scheduleCache = new ScheduleCache(directory, true);
  }

  /** Adds the programs of every changed channel found in the given schedules. */
  public final void writeSchedules(final ScheduleMap map) {
    for (Map.Entry<String, Boolean> entry : channelStates.entrySet()) {
      if (!entry.getValue()) {
        continue;  // Channel unchanged, no need to process it again
      }
      checkCancelled();
      String channelKey = entry.getKey();
      // Only the channel key is set; the schedule lookup below uses this channel's EPG id.
      M3uChannel channel = new M3uChannel(0, null, null, null, null, channelKey, 0, null, false, null);
      ArrayList<ProgramItem> programs = new ArrayList<>();
      ScheduleSource schedule = map.schedules.get(channel.getTvgId());
      if (schedule != null) {
        schedule.addPrograms(programs, channel, -1, -1);
      }

      for (ProgramItem item : programs) {
        // Items without an end or without a title are skipped.
        if (item.end != -1L && item.title != null) {
          checkCancelled();
          addEvent(loadChannel(channelKey), item);
        }
      }
    }
  }

  @Override
  public void commitBatch() {
    try {
      // The scratch directory is deleted even when writing throws, including when checkCancelled
      // stops the task.
      writeSchedules(new ScheduleMap(scheduleCache.schedules));
    } finally {
      // Remove the cached schedule files.
      FileUtils.deleteRecursively(scheduleCache.directory);
    }
  }

  /** Saves the current entry of the archive as a channel's cache file. */
  public void load(String name, ArchiveReader archive) {
    saveCacheFile(name, new ArchiveEntryStream(archive));
  }

  /** Saves the index (.ndx) or data file of a channel on disk if the channel has changed. */
  public void saveCacheFile(String fileName, InputStream file) {
    String channelKey;
    if (fileName.endsWith(".ndx")) {
      // Both branches strip four characters, which matches a four-character extension such as
      // ".ndx".
      channelKey = fileName.substring(0, fileName.length() - 4);
    } else if (fileName.endsWith(ScheduleStore.fileExtension)) {
      channelKey = fileName.substring(0, fileName.length() - 4);
    } else {
      return;
    }

    // Null means no file of this channel has been seen yet.
    Boolean isChanged = channelStates.get(channelKey);

    if (isChanged == null) {
      // First file of this channel: find out whether it has changed.
      ChannelState record = loadChannel(channelKey);
      // The loaded record is kept in changedChannels only while the source state is marked changed.
      if (source.changed) {
        changedChannels.put(channelKey, record);
      }

      // Only a known or matching channel whose record differs from the current state counts as
      // changed.
      isChanged = (isKnownChannel(channelKey) || matchesChannel(channelKey)) && !record.matches(source);
      if (isChanged) {
        applySourceVersion(record);
      }
      channelStates.put(channelKey, isChanged);
    }

    // Files of unchanged channels are ignored and their stream is left unread.
    if (isChanged) {
      if (fileName.endsWith(".ndx")) {
        File indexFile = ScheduleFile.indexFile(scheduleCache.directory, channelKey);
        // An existing index file is kept unless the store overwrites.
        if (scheduleCache.enabled || !indexFile.exists()) {
          FileOutputStream out = null;
          try {
            out = new FileOutputStream(indexFile);
            FileUtils.copy(file, out);
          } catch (IOException e) {
            AppLog.logger.warn("c", "Failed to save ndx file on disk for channel " + channelKey, e);
          } finally {
            if (out != null) {
              try {
                out.close();
              } catch (IOException ignored) {
              }
            }
          }
        }
        // The schedule is opened even when the copy was skipped because the file already existed;
        // an open failure is only logged and the channel gets no schedule.
        try {
          ScheduleFile schedule = ScheduleFile.open(indexFile,
              new File(scheduleCache.directory, channelKey + ScheduleStore.fileExtension));
          scheduleCache.schedules.put(channelKey, schedule);
        } catch (IOException e) {
          AppLog.logger.warn("c", "Failed to create schedule for channel " + channelKey, e);
        }
      } else {
        File dataFile = ScheduleFile.dataFile(scheduleCache.directory, channelKey);
        if (scheduleCache.enabled || !dataFile.exists()) {
          FileOutputStream out = null;
          try {
            out = new FileOutputStream(dataFile);
            FileUtils.copy(file, out);
          } catch (IOException e) {
            AppLog.logger.warn("c", "Failed to save pdt file on disk for channel " + channelKey);
          } finally {
            if (out != null) {
              try {
                out.close();
              } catch (IOException ignored) {
              }
            }
          }
        }
      }
    }
  }
}
