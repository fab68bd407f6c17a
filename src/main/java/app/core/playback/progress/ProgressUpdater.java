package app.core.playback.progress;

import app.core.epg.ProgramSpan;

/**
 * This interface abstracts the program progress instance for showing progress in different ways.
 * <p>
 * For live channel:
 * - progress time is computed based on program start and program end (TVG);
 * <p>
 * For catchup channel:
 * - progress time is computed based on the playback time and the program (TVG), if any;
 * <p>
 * For vod channel:
 * - there is no program, progress is the playback time relative to the duration.
 */
public interface ProgressUpdater {
    /**
     * Binds a program, which may be null, and refreshes the labels and controls for it.
     */
    void showProgram(ProgramSpan program, ProgressView view);

    /**
     * Decides whether seek controls are enabled.
     */
    boolean isSeekable();

    /**
     * Called repeatedly to refresh the view. It returns a position.
     */
    long updateProgress(ProgressView view);

    ProgramSpan getProgram();

    void reset(ProgressView view);
}
