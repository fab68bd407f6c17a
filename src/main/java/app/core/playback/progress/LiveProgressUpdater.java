/*
 * Shows live progress from a clock source. Each update advances the schedule to the clock's time
 * through the base class and, while a program is current, fills the bar and its start and end
 * times.
 */
package app.core.playback.progress;

import android.content.Context;

import app.core.epg.ProgramSpan;
import app.core.playback.state.ScheduleSource;
import app.core.settings.UpdateScheduler;

import java.util.Date;

public class LiveProgressUpdater extends BaseProgressUpdater {

    public final long startTime;
    public final ScheduleSource programSource;
    public final UpdateScheduler.TimeSource timerCallback;

    public LiveProgressUpdater(Context context,
                               TimeFormatter formatter,
                               ScheduleSource programSource,
                               UpdateScheduler.TimeSource timerCallback) {
        super(context, formatter);
        this.programSource = programSource;
        this.timerCallback = timerCallback;
        // With no program, the elapsed label is the subscription's time minus this stamp of the
        // same clock.
        startTime = timerCallback.getCurrentTime();
    }

    @Override
    public long updateProgress(ProgressView view) {
        long now = timerCallback.getCurrentTime();
        // Called for its effect of setting this.program through showProgram; the returned schedule
        // is not used here.
        loadProgram(programSource, view, now);
        var program = this.program;
        long position;
        if (program != null) {
            int duration = (int) program.getDuration();
            position = program.scaleTo(now, duration);
            // Unlike the base class, these view calls run on the calling thread, not through
            // MainThread.
            view.setProgress((int) position,
                    duration, "live progress updater "
                            + program.title
                            + " now:"
                            + new Date(now)
                            + " duration:"
                            + duration);
            view.setCurrentTime(timeFormat.format(new Date(program.start)));
            view.setEndTime(timeFormat.format(new Date(program.end)));
        } else {
            // Without a program, the label shows time since construction, so 90,000 ms later gives
            // 01:30, and the returned position is 0.
            view.setCurrentTime(formatter.formatTime((int) (now - startTime)));
            position = 0;
        }

        return position;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public ProgramSpan getProgram() {
        return program;
    }
}
