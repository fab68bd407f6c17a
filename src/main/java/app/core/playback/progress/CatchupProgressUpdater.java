/*
 * Computes catchup progress from the player's position. It maps that position onto the program
 * guide when a program is known, and onto the raw seek duration otherwise. updateProgress derives
 * a wall-clock time, lets the base class pick the program at that time, chooses the bar's position
 * and range, then posts them through updateView.
 */
package app.core.playback.progress;

import android.content.Context;

import androidx.annotation.NonNull;

import app.catchup.CatchupParams;
import app.core.playback.state.ScheduleSource;
import app.core.util.MainThread;

import java.util.Date;
import java.util.Optional;

import ru.bellevio.android.iptv.common.player.PlaybackService;

public class CatchupProgressUpdater extends BaseProgressUpdater {

    @NonNull
    public final CatchupParams catchup;
    public final PlaybackService service;
    @NonNull
    public final ScheduleSource programSource;

    @Override
    public boolean isSeekable() {
        return program != null;
    }

    @Override
    public long updateProgress(ProgressView view) {
        var player = service.getPlayer();
        long playbackTime = player.getPlaybackTime();
        // A playback time of -1 ends the update with 0 and leaves the view untouched.
        if (playbackTime == -1) return 0;

        // While seeking, times count from the start of the schedule's current program, or 0 if
        // there is none. Otherwise they count from the catchup start, so now is that start plus
        // the playback offset.
        long start = player.isSeeking()
                ? Optional.ofNullable(programSource.liveData.getCurrent()).map(p -> p.start).orElse(0L)
                : catchup.start;

        long now = start + playbackTime;

        var progress = loadProgram(programSource, view, now);
        var program = progress.getCurrent();

        String title;

        long seekTarget;
        long current;
        String startLabel;
        String end;
        if (program != null) {
            if (player.isSeeking()) {
                // Player is doing seek, use playback time.
                seekTarget = player.getSeekDuration();
                title = "tvg seek program=" + program.title + " now=" + new Date(now);
                current = playbackTime;
            } else {
                // Otherwise use TVG.
                seekTarget = program.end - program.start;
                // The schedule progress is read as parts of 1000: 250 on a 3,600,000 ms program
                // gives 900,000 ms.
                current = progress.getProgress() * seekTarget / 1000;
                title = "tvg !seek  start=" + new Date(catchup.start) + " tvg.progress=" + progress.getProgress();
            }

            startLabel = timeFormat.format(new Date(program.start));
            end = timeFormat.format(new Date(program.end));
            current = (int) current;
            seekTarget = (int) seekTarget;
        } else {
            seekTarget = player.getSeekDuration();
            current = playbackTime;
            // The elapsed label is clamped to 0..seekTarget, so 95,000 ms of a 90,000 ms duration
            // shows 01:30.
            startLabel = formatter.formatTime((int) (playbackTime >= 0 ? (playbackTime > seekTarget ? seekTarget : playbackTime) : 0));
            end = formatter.formatTime(seekTarget);
            title = "no tvg";
        }

        updateView(view, title, current, seekTarget, startLabel, end);
        return current;
    }

    public CatchupProgressUpdater(Context context,
                                  PlaybackService service,
                                  TimeFormatter formatter,
                                  @NonNull ScheduleSource programSource,
                                  @NonNull CatchupParams catchup) {
        super(context, formatter);
        this.service = service;
        this.programSource = programSource;
        this.catchup = catchup;
    }

    public final long updateView(ProgressView view,
                                 String title,
                                 long progress,
                                 long duration,
                                 String start,
                                 String end) {
        MainThread.runOnMainThread(() -> {
            // Progress is clamped to 0..duration before the int cast, so -500 becomes 0. The
            // unclamped value is still returned.
            view.setProgress((int) (progress < 0 ? 0 : progress > duration ? duration : progress),
                    (int) duration, "catchup progress updater " + title);
            view.setCurrentTime(start);
            view.setEndTime(end);
        });
        return progress;
    }
}
