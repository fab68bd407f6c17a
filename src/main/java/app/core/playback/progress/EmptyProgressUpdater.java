/*
 * Fills the updater contract with nothing to show: no program, no seeking and progress 0. Reset
 * only disables the controls.
 */
package app.core.playback.progress;

import app.core.epg.ProgramSpan;

public class EmptyProgressUpdater implements ProgressUpdater {

    @Override
    public void showProgram(ProgramSpan program, ProgressView view) {
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public long updateProgress(ProgressView view) {
        return 0;
    }

    @Override
    public ProgramSpan getProgram() {
        return null;
    }

    @Override
    public void reset(ProgressView view) {
        view.setControlsEnabled(false, false, "empty progress updater");
    }
}
