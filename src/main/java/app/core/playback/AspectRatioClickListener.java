/*
 * Cycles the video aspect ratio on each click and tells the user the new one. It reads the current
 * ratio from the playback service's session, picks the next one, applies it through the activity's
 * controls listener and keeps the player controls on screen. It then posts a toast-style info
 * message with the ratio's label to the activity handler.
 */
package app.core.playback;

import android.view.View;

import app.playback.model.VideoOptions;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Listener changing video aspect ratio.
 */
public class AspectRatioClickListener implements View.OnClickListener {
    public final VideoActivity activity;

    public AspectRatioClickListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With no active session there is no ratio to advance, so the click does nothing.
        final var r = activity.playbackService.currentSession();
        if (r == null)
            return;

        // Takes the next ordinal and wraps it to zero after the last value before passing it to
        // fromCode. With four values, ordinal 3 gives (3 + 1) % 4 = 0.
        final VideoOptions.AspectRatio ratio = VideoOptions.AspectRatio.fromCode(
                (r.request.videoOptions.aspectRatio.ordinal() + 1) % VideoOptions.AspectRatio.values().length);

        activity.controlsListener.setAspectRatio(ratio);

        activity.mediaController.showControllerWithTimeout();

        // The label is resolved before posting, so the runnable only needs the finished string.
        String s = activity.getString(ratio.labelResId);
        activity.handler
                .post(new Runnable() {
                    @Override
                    public void run() {
                        VideoActivity.showInfo(activity, s);
                    }
                });
    }
}
