/*
 * Rebuilds the scheduler's schedule list for a new channel list and keeps schedules that are
 * already loaded. The current entries are indexed by channel, and the new array follows the order
 * of the given channels. Each slot reuses a match or gets a fresh schedule. The result is stored,
 * a refresh that does not mark entries outdated is requested, and then any finish callback is
 * posted to the main thread.
 */
package app.core.settings;

import app.core.epg.ChannelKey;
import app.core.util.MainThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EntryMerger implements Runnable {
   public final UpdateScheduler guide;
   public final ChannelKey[] channels;

   public EntryMerger(UpdateScheduler guide, ChannelKey[] channels) {
      this.guide = guide;
      this.channels = channels;
   }

   @Override
   public void run() {
      UpdateScheduler guide = this.guide;
      ChannelKey[] channels = this.channels;
      Map schedules;
      if(guide.entries.length == 0) {
         schedules = Collections.emptyMap();
      } else {
         schedules = new HashMap();
         ProgramSchedule[] programSchedules = guide.entries;
         int count = programSchedules.length;
         for(int i = 0; i < count; ++i) {
            ProgramSchedule schedule = programSchedules[i];
            // Entries without a channel cannot be matched and are left out. If two entries share a
            // channel, the later one wins.
            if(schedule.channel != null) {
               schedules.put(schedule.channel, schedule);
            }
         }
      }

      // reuse existing schedules for channels that are still present
      ProgramSchedule[] update = new ProgramSchedule[channels.length];
      // Example: entries for A and B with new channels [B, C] give [B's existing schedule, a new
      // schedule for C]. A repeated key puts the same schedule object in both slots.
      for(int i = 0; i < channels.length; ++i) {
         ChannelKey key = channels[i];
         if(key != null) {
            ProgramSchedule existing = ((ProgramSchedule)schedules.get(key));
            if(existing != null) {
               update[i] = existing;
            }
         }

         // Every slot ends up non-null, which updateAll relies on when it reads each entry's
         // channel.
         if(update[i] == null) {
            update[i] = new ProgramSchedule(key);
         }
      }

      guide.entries = update;
      guide.updateAll(false);
      if(guide.guardedTask != null) {
         MainThread.runOnMainThread(guide.guardedTask);
      }

   }
}
