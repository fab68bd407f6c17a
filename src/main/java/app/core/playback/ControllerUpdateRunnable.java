/*
 * Moves the media controller to the program at a given time. It stops the view's progress updates,
 * advances the published schedule source to that time, and shows the resulting current program
 * span in both the playback helper and the view.
 */
package app.core.playback;

import app.core.ProgramManager;
import app.core.playback.state.ScheduleSource;
import app.core.epg.ProgramSpan;
import ru.bellevio.android.iptv.common.player.MediaControllerView;

public class ControllerUpdateRunnable implements Runnable {
    public final MediaControllerView view;
    public final long time;

    public ControllerUpdateRunnable(MediaControllerView view, long time) {
        this.view = view;
        this.time = time;
    }

    @Override
    public void run() {
        // Does nothing without a program overlay or before a source is published.
        if (view.playbackHelper != null) {
            ScheduleSource source = ProgramManager.getInstance().scheduleData.getValue();

            if (source != null) {
                MediaControllerView.stopProgressUpdates(view);
                ProgramSpan span = source.updateProgress(time).getCurrent();
                view.playbackHelper.showProgram(span, view);
                view.setProgram(span);
            }
        }
    }
}
