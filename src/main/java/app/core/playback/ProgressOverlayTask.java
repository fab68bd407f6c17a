/*
 * Runnable that shows a vertical-bar overlay with a message for 2000 ms and sets the activity's
 * progress bar. Values up to 100 fill only the secondary progress. Above 100, the secondary bar is
 * full and the excess becomes the primary progress.
 */
package app.core.playback;

import android.view.View;

import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Task for adjusting player progress bar.
 */
public class ProgressOverlayTask implements Runnable {
    public final VideoActivity activity;
    public final String message;
    public final int progress;

    @Override
    public void run() {
        activity.showOverlayInfo(message, 2000, 36, VideoActivity.OverlayMode.VERTICAL_BAR);

        int secondary;
        // 60 gives primary 0 and secondary 60. 150 gives primary 50 and secondary 100.
        if (progress <= 100) {
            activity.progressBar.setProgress(0);
            secondary = progress;
        } else {
            activity.progressBar.setProgress(progress - 100);
            secondary = 100;
        }
        activity.progressBar.setSecondaryProgress(secondary);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    public ProgressOverlayTask(VideoActivity activity, String message, int progress) {
        this.activity = activity;
        this.message = message;
        this.progress = progress;
    }
}
