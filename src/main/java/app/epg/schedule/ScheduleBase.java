/*
 * Turns the sorted start times into ProgramItems for one channel. addPrograms finds the entry
 * covering the requested time, then walks forward and adds one item per pair of neighbouring start
 * times, with titles read by the subclass through readTitle. The channel's tvg shift is subtracted
 * from the lookup time and added to every emitted time. An IOException is logged and ends the
 * walk, and items added before it stay in the collection.
 */
package app.epg.schedule;

import android.text.format.DateUtils;

import app.playlist.ChannelInfo;
import app.util.AppLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * startTimes must be ascending for binarySearch. Entry i runs from startTimes[i] until
 * startTimes[i + 1].
 */
public abstract class ScheduleBase implements ScheduleSource {
    public final long[] startTimes;

    public ScheduleBase(long[] startTimes) {
        this.startTimes = startTimes;
    }

    @Override
    public void addPrograms(Collection<ProgramItem> uncapped, ChannelInfo channel, long startTime, int maxPrograms) {
        try {
            // hours to milliseconds
            final long offset = channel.getTvgShift() * DateUtils.HOUR_IN_MILLIS;

            int index = 0;
            // A startTime of zero or less starts from the first entry.
            if (startTime > 0) {
                // entry at or before the requested time
                index = Arrays.binarySearch(startTimes, startTime - offset);

                // Takes the entry before the insertion point. Example: start times 100, 200, 300
                // and a time of 250: binarySearch returns -3, ~(-3) is 2, minus 1 is 1, which is
                // the entry starting at 200.
                if (index < 0)
                    index = ~index - 1;
                // A time before the first start gives insertion point 0, so the index becomes -1;
                // it is clamped to the first entry.
                if (index < 0)
                    index = 0;
            }

            // The last start time only closes the entry before it, so an index at or past it has
            // nothing to add.
            if (index >= this.startTimes.length - 1)
                return;
            // A negative maxPrograms means no cap.
            if (maxPrograms < 0)
                maxPrograms = Integer.MAX_VALUE;

            int selectedIndex = index;

            long start = index < 0 || index >= startTimes.length ? -1 : startTimes[index];

            // Each pass reads the title at index, then advances so that the next start time
            // becomes this item's end. The loop stops at the final start time or after maxPrograms
            // items.
            for (long end; start != -1 && index < startTimes.length - 1
                    && (index - selectedIndex) < maxPrograms; start = end) {
                String title = readTitle(index);

                end = ++index < 0 || index >= startTimes.length ? -1 : startTimes[index];

                uncapped.add(new ProgramItem(channel, start + offset, end + offset, title));
            }

        } catch (IOException e) {
            AppLog.logger.warn("a", "Failed to read schedule for channel " + channel, e);
        }
    }

    /**
     * index refers to the same position in startTimes.
     */
    public abstract String readTitle(int index) throws IOException;

}
