/*
 * Updates the scaler's video and display size when the player reports a new size, reading the
 * dimensions from the player itself.
 */
package app.player.video;

import android.media.MediaPlayer;

import app.core.playback.VideoScaler;

public class VideoSizeListener extends VideoScaler implements MediaPlayer.OnVideoSizeChangedListener {

    public VideoSizeListener(MediaPlayerController mediaPlayerController) {
        super(mediaPlayerController);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        displayWidth = videoWidth = mediaPlayer.getVideoWidth();
        int newHeight = mediaPlayer.getVideoHeight();
        videoHeight = newHeight;
        displayHeight = newHeight;
        // A zero width or height skips resizing the surface.
        if (displayWidth != 0 && newHeight != 0) {
            updateSurfaceSize();
        }
    }
}
