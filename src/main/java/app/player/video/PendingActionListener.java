package app.player.video;

import app.core.playback.PlaybackController;
import app.core.playback.PlayerTask;

public class PendingActionListener implements PlayerTask {
    public final MediaPlayerController.PlayerEventHandler action;

    public PendingActionListener(MediaPlayerController.PlayerEventHandler action) {
        this.action = action;
    }

    @Override
    public void run(PlaybackController controller) {
        // The result is unused. The call throws if state is null.
        action.outer.state.name();
        var action = this.action.pendingAction;
        if (action != null) {
            // Cleared before running, so the action runs once and can set a new pending action
            // without it being wiped.
            this.action.pendingAction = null;
            this.action.pendingTrackName = null;
            action.run();
        }
    }
}
