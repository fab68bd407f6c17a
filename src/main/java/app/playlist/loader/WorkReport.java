/*
 * Holds a snapshot of background work: the WorkManager state and progress of each named entry,
 * plus a flag for whether the work finished successfully, with toString output for logging.
 */
package app.playlist.loader;

import androidx.annotation.NonNull;
import androidx.work.WorkInfo;

import app.strings.LogStrings;

import java.util.Map;

public class WorkReport {

    public WorkReport(Map<String, WorkStatus> states) {
        this.states = states;
    }

    public final Map<String, WorkStatus> states;

    /**
     * Not set by the constructor, so it starts false until a caller sets it.
     */
    public boolean successfullyCompleted;

    public static class WorkStatus {
        @NonNull
        public final WorkInfo.State state;
        public final int progress;

        public WorkStatus(@NonNull WorkInfo.State state, int progress) {
            this.state = state;
            this.progress = progress;
        }

        @NonNull
        @Override
        public String toString() {
            return LogStrings.newBuilder("state:")
                    .append(state)
                    .append(" progress:")
                    .append(progress)
                    .toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The map's own toString lists each entry through WorkStatus.toString.
        return states.toString() + " successfullyCompleted=" + successfullyCompleted;
    }
}
