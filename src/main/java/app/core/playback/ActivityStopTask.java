/*
 * Runs as a player task when the activity stops. It does nothing during a cast session. When the
 * background_play preference is on, it keeps the service bound and refreshes the notification.
 * Otherwise it cancels seeks and queued messages and stops the player.
 */
package app.core.playback;

import app.core.util.AppPrefs;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ActivityStopTask implements PlayerTask {

    public final PlaybackService.ActivityCallbacks owner;

    public ActivityStopTask(PlaybackService.ActivityCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void run(PlaybackController controller) {
        if (owner.service.castSessionActive.get()) {
            return;
        }
        
        if (AppPrefs.getInstance(owner.service).prefs.getBoolean("background_play", false)) {
            owner.service.clientBound.set(true);
            controller.onStop();
            owner.service.notifier.scheduleUpdate();
        } else {
            // The pending resume position is captured first and written back by the runnable given
            // to stopThen, so it holds this value again after the stop.
            final PlaybackPosition playbackPosition = owner.service.pendingResume;
            Runnable restore = new Runnable() {
                @Override
                public void run() {
                    owner.service.pendingResume = playbackPosition;
                }
            };
            controller.cancelSeek();
            controller.messageQueue.cancelAll();
            controller.stopThen(restore);
        }
    }
}
