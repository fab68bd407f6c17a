package app.core.playback;

import app.core.ProgramManager;
import app.core.playback.state.ScheduleSource;
import app.core.epg.ProgramSpan;
import ru.bellevio.android.iptv.common.player.MediaControllerView;

public class ControllerUpdateRunnable implements Runnable {
    public final MediaControllerView view;
    public final long channelId;

    public ControllerUpdateRunnable(MediaControllerView view, long channelId) {
        this.view = view;
        this.channelId = channelId;
    }

    @Override
    public void run() {
        // Does nothing without a program overlay or before a scheduler is published.
        if (view.playbackHelper != null) {
            ScheduleSource scheduler = ProgramManager.getInstance().scheduleData.getValue();

            if (scheduler != null) {
                // Progress updates stop before the overlay is bound to the selected day's program
                // span.
                MediaControllerView.stopProgressUpdates(view);
                ProgramSpan span = scheduler.selectDay(channelId).getCurrent();
                view.playbackHelper.showProgram(span, view);
                view.setProgram(span);
            }
        }
    }
}
