package app.core.settings;

import androidx.annotation.NonNull;

import app.core.epg.ChannelKey;
import app.core.epg.ProgramSpan;

/**
 * Each object of this class is backed to some channel. It knows current program
 * and how to get next program. Can be updated by {@link ProgramUpdater}.
 */
@SuppressWarnings("WeakerAccess")
public class ProgramSchedule {
    /**
     * Fields are volatile and the methods synchronized, so any thread can read or update a
     * schedule.
     */
    public volatile ProgramSpan current = null; // The current program
    public volatile ProgramSpan next;       // The next program
    final ChannelKey channel;
    volatile int progress = 0;
    volatile boolean outdated;

    ProgramSchedule(ChannelKey channel) {
        this.channel = channel;
        // Starts outdated so the first updater pass fetches programs.
        outdated = true;
    }

    @NonNull
    @Override
    public String toString() {
        return channel.getName() + "|p=" + (current != null ? current.title : null) +
                "|next=" + (next != null ? next.title : null) + "|progress=" + progress +
                "|_outdated=" + outdated;
    }

    protected void setPrograms(ProgramSpan current, ProgramSpan next) {
        this.current = current;
        this.next = next;
    }

    /**
     * Updates program progress. This method is thread safe and can be called from any thread.
     */
    public synchronized void updateProgress(long time) {
        // Short-circuit in case if time goes backwards.
        if (current != null && time < current.start) {
            progress = -1; // unknown progress
            outdated = true;
            return;
        }

        if (current == null || time > current.end) {
            // When the next program covers the time, it is promoted and the schedule is marked
            // outdated so a new next program is fetched.
            if (next != null && next.start <= time && next.end > time) {
                setPrograms(next, null);
                outdated = true;
            } else {
                // Nothing covers the time. A next program still ahead is kept, so the updater wakes
                // at its start; the outdated flag is left as it was.
                setPrograms(null, next != null && next.start > time ? next : null);
                progress = -1; // unknown progress
                return;
            }
        }

        // Progress is scaled to the range 0..1000
        progress = current.scaleTo(time, 1000);
        // Progress 1000 means the program has ended, so a refetch is requested.
        if (progress == 1000) {
            outdated = true;
        }
    }

    /**
     * Returns start time of the next program. Returns Long.MAX_VALUE if there is no next program.
     */
    synchronized long getNextStartTime() {
        return next != null ? next.start : Long.MAX_VALUE;
    }

    public synchronized ProgramSpan getCurrent() {
        return current;
    }

    synchronized void updatePrograms(ProgramSpan current, ProgramSpan next) {
        setPrograms(current, next);
        // Any update, including (null, null), marks the schedule up to date.
        outdated = false;
    }

    /**
     * Returns progress of the current program. Value between 0 and 1000, other values mean undefined progress.
     */
    public synchronized int getProgress() {
        return progress;
    }
}
