/*
 * Runs the handler's pending action once per setting. The action and its track name are cleared
 * before the run, so an action queued during that run is kept.
 */
package app.player.video;

import app.core.playback.PlaybackController;
import app.core.playback.PlayerTask;

public class PendingActionTask implements PlayerTask {
    public final MediaPlayerController.PlayerEventHandler action;

    public PendingActionTask(MediaPlayerController.PlayerEventHandler action) {
        this.action = action;
    }

    @Override
    public void run(PlaybackController controller) {
        var pendingAction = this.action.pendingAction;
        if (pendingAction != null) {
            this.action.pendingAction = null;
            this.action.pendingTrackName = null;
            pendingAction.run();
        }
    }
}
