/*
 * Runs on the player's queue to decide whether the subtitles menu item should be visible, then
 * applies that on the UI thread.
 */
package app.core.playback;

import android.view.MenuItem;

import ru.bellevio.android.iptv.common.player.MediaControllerView;

public class SubtitlesItemTask implements PlayerTask {
    public final MediaControllerView view;
    public final boolean showNext;

    public SubtitlesItemTask(MediaControllerView view, boolean showNext) {
        this.view = view;
        this.showNext = showNext;
    }

    @Override
    public void run(PlaybackController controller) {
        // Visible only when showNext is true and there are at least two subtitle tracks; this is
        // computed here, before switching to the UI thread.
        final boolean visible = showNext && controller.getSubtitleTracks().size() > 1;
        MediaControllerView.runOnUi(view, new Runnable() {
            @Override
            public void run() {
                MenuItem item = view.subtitlesItem;
                // The menu item may not exist yet; then nothing changes.
                if(item != null) {
                    item.setVisible(visible);
                }
            }
        });
    }
}
