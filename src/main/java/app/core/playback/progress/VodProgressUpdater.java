/*
 * Shows on-demand progress as the player's position against its seek duration. There is no program
 * guide, and seeking is always enabled.
 */
package app.core.playback.progress;

import app.core.epg.ProgramSpan;
import app.core.util.MainThread;

import ru.bellevio.android.iptv.common.player.PlaybackService;

public class VodProgressUpdater implements ProgressUpdater {

    public final PlaybackService service;
    public final TimeFormatter formatter;

    public VodProgressUpdater(PlaybackService service,
                              TimeFormatter formatter) {
        this.formatter = formatter;
        this.service = service;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long updateProgress(ProgressView view) {
        var player = service.getPlayer();

        long duration = player.getSeekDuration();
        long playbackTime = player.getPlaybackTime();

        // A value of -1 means there is no position yet, and the view is left as it is.
        if (playbackTime == -1) return 0;

        // Clamped to 0..duration, so 125,000 ms of a 120,000 ms duration gives 120,000, and the
        // bar and the 02:00 labels agree.
        playbackTime = playbackTime < 0 ? 0 : (playbackTime > duration ? duration : playbackTime);

        final long progress = playbackTime;
        MainThread.runOnMainThread(() -> {
            view.setProgress((int) progress, (int) duration, "");
            view.setEndTime(formatter.formatTime(duration));
            view.setCurrentTime(formatter.formatTime(progress));
        });
        return 0;
    }

    @Override
    public void showProgram(ProgramSpan program, ProgressView view) {
        // Do nothing
    }

    @Override
    public void reset(ProgressView view) {
        // Reset re-enables both the controls and seeking.
        view.setControlsEnabled(true, true, "");
    }

    @Override
    public ProgramSpan getProgram() {
        return null;
    }
}
