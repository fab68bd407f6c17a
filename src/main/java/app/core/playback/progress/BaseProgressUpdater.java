/*
 * Keeps the program shown on a progress view and pushes its labels and control state to the view
 * on the main thread. Subclasses call loadProgram on each tick. It advances the schedule to the
 * given time and calls showProgram only when the current program changes, so labels are redrawn
 * once per program rather than on every tick.
 */
package app.core.playback.progress;

import android.content.Context;

import app.core.StringIds;
import app.core.epg.ProgramSpan;
import app.core.playback.state.ScheduleSource;
import app.core.settings.ProgramSchedule;
import app.core.util.MainThread;

import java.text.DateFormat;
import java.util.Date;

public abstract class BaseProgressUpdater implements ProgressUpdater {
    public final TimeFormatter formatter;
    public final DateFormat timeFormat;
    /**
     * Set by showProgram. Together with program, it lets loadProgram skip redundant redraws,
     * including a repeated no-program case.
     */
    public boolean active;
    public final Context context;
    public ProgramSpan program;

    @Override
    public void reset(ProgressView view) {
        showProgram(program, view);
    }

    @Override
    public void showProgram(ProgramSpan program, ProgressView view) {
        // Fields change on the calling thread at once, so a following loadProgram sees the new
        // program before the posted UI work runs.
        this.active = true;
        this.program = program;

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (program != null) {
                    view.setCurrentTime(timeFormat.format(new Date(program.start)));
                    view.setEndTime(timeFormat.format(new Date(program.end)));
                    view.setControlsEnabled(true, isSeekable(), getClass().getSimpleName() + " program:" + program.title);
                } else {
                    // Without a program, the bar is emptied against a max of 1000, controls are
                    // disabled and the end label shows the live text.
                    view.setProgress(0, 1000, getClass().getSimpleName() + " program is null");
                    view.setControlsEnabled(false, false, getClass().getSimpleName() + " program is null");
                    view.setCurrentTime(null);
                    view.setEndTime(context.getResources().getString(StringIds.time_live));
                }
            }
        });
    }


    @Override
    public ProgramSpan getProgram() {
        return program;
    }

    public ProgramSchedule loadProgram(ScheduleSource programSource, ProgressView view, long now) {
        if (programSource != null) {
            programSource.liveData.updateProgress(now);
            ProgramSchedule progress = programSource.liveData;

            ProgramSpan nextProgram = progress.getCurrent();
            // Programs are compared by reference, so a new but equal program object still triggers
            // a redraw.
            if (!active || nextProgram != program) {
                showProgram(nextProgram, view);
            }
            return progress;
        } else {
            if (active && program == null) return null;
            showProgram(null, view);
            return null;
        }
    }

    public BaseProgressUpdater(Context context, TimeFormatter formatter) {
        this.context = context;
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.formatter = formatter;
    }
}
