/*
 * Handles the menu item that moves playback to the next audio track. It posts an
 * AudioTrackSelector to the player's message queue and gives it a callback that shows the new
 * track name on the activity. The click is always reported as handled.
 */
package app.core.playback;

import android.view.MenuItem;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Menu listener switching to next audio track.
 */
public class AudioTrackMenuListener implements MenuItem.OnMenuItemClickListener {

    public final VideoActivity activity;

    public AudioTrackMenuListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final PlaybackController controller = activity.playbackService.getPlayer();

        // The selector may run on the player's handler thread, so the track name is posted to the
        // activity handler before it is shown.
        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String s) {
                activity.handler.post(new ShowTextRunnable(AudioTrackMenuListener.this, s));
            }
        };

        // Posting under SELECT_AUDIO_TRACK first drops any selection of that kind still waiting in
        // the queue.
        controller.messageQueue.postTask(PlayerMessage.SELECT_AUDIO_TRACK,
                new AudioTrackSelector(controller, consumer));

        activity.mediaController.showControllerWithTimeout();

        return true;
    }
}
