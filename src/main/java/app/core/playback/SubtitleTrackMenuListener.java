/*
 * Handles a click on the subtitles menu item by posting a SubtitleTrackSelector to the player's
 * message queue. The selector gets a TitleConsumer, which posts each title to the activity's
 * handler, where SetTitleRunnable shows it. The controller is then shown with a timeout.
 */
package app.core.playback;

import android.view.MenuItem;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.VideoActivity;

public class SubtitleTrackMenuListener implements MenuItem.OnMenuItemClickListener {
    public final VideoActivity activity;

    public SubtitleTrackMenuListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        PlaybackController controller = activity.playbackService.getPlayer();

        Consumer<String> titleConsumer = new SubtitleTrackMenuListener.TitleConsumer(this);
        controller.messageQueue.postTaskNow(new SubtitleTrackSelector(controller, titleConsumer));

        activity.mediaController.showControllerWithTimeout();

        // Returning true marks the click as handled.
        return true;
    }

    // Posts each received title to the activity's handler
    public static class TitleConsumer implements Consumer<String> {
        public final SubtitleTrackMenuListener outer;

        TitleConsumer(SubtitleTrackMenuListener outer) {
            this.outer = outer;
        }

        @Override
        public void accept(String title) {
            outer.activity.handler.post(new SetTitleRunnable(this, title));
        }
    }

}
