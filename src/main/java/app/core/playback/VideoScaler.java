/*
 * Sizes the video SurfaceView to fit the window by the current aspect-ratio mode and scale, and
 * passes the size to the playback controller as a VideoFormat. updateSurfaceSize reads the decor
 * size, swaps it to match orientation and calls computeLayout. It then applies the layout params
 * on the main thread. computeLayout does nothing until both video and display sizes are nonzero.
 * An inner observer watches the play command: a new source zeroes those sizes, and any change of
 * mode, scale, source or codec triggers resetLayout.
 */
package app.core.playback;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.core.ProgramManager;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import app.core.util.MainThread;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class VideoScaler {

    public SurfaceView surfaceView;
    public SurfaceView secondSurfaceView;

    /**
     * Zeroed on a new source; until they are nonzero again, computeLayout returns false without
     * touching the params.
     */
    public int videoWidth;
    public int videoHeight;

    public int displayWidth;
    public int displayHeight;

    /**
     * layoutPending holds what the last computeLayout returned; sizeApplied marks that the
     * aspectRatio stretch was used since the last resetLayout.
     */
    public boolean layoutPending;
    public boolean sizeApplied;

    public VideoOptions.AspectRatio aspectMode = VideoOptions.AspectRatio.BEST_FIT;
    public float scale = 1f;

    /**
     * Multiplies displayWidth on the first layout after a reset when it differs from 1.0;
     * volatile, so writes from other threads are visible here.
     */
    public volatile double aspectRatio = 1.0;

    public VideoPlayerView playerView;

    public final PlaybackController controller;

    public final PlayerStateObserver observer;

    public VideoScaler(PlaybackController controller) {
        this.controller = controller;

        observer = new PlayerStateObserver();
        ProgramManager.getInstance().playCommand.observe(observer);
    }

    public void setPlayerView(VideoPlayerView playerView) {
        this.playerView = playerView;

        // Dropping the player view drops both surfaces. setSurfaceView(null) still runs
        // resetLayout, but updateSurfaceSize then returns at once.
        if(playerView == null) {
            setSurfaceView(null);
            this.secondSurfaceView = null;
        }
    }

    public void updateSurfaceSize() {
        if (surfaceView != null && playerView != null) {
            int screenWidth = playerView.getWindow().getDecorView().getWidth();
            int screenHeight = playerView.getWindow().getDecorView().getHeight();

            // A zero width or height, as before the decor view is laid out, leaves the layout and
            // the controller untouched.
            if(screenWidth * screenHeight == 0) {
                Log.e("c", "Invalid surface size");
                return;
            }

            // Requires the player view to be a Context, or this cast throws.
            Configuration cfg = ((Context) playerView).getResources().getConfiguration();
            boolean portrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;

            // Swaps the sizes when they disagree with the configured orientation, e.g. 1920x1080
            // reported in portrait becomes 1080x1920.
            if (screenWidth > screenHeight && portrait || screenWidth < screenHeight && !portrait) {
                int i = screenWidth;
                screenWidth = screenHeight;
                screenHeight = i;
            }

            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

            PlaybackController.VideoFormat videoFormat = new PlaybackController.VideoFormat();
            // When the sizes are unknown this is false, the unchanged params are still posted, and
            // the controller gets a VideoFormat whose size was not set here.
            layoutPending = computeLayout(screenWidth, screenHeight, params, videoFormat);

            // The same params object is applied to the main surface and, if present, the second
            // one.
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    surfaceView.setLayoutParams(params);
                    surfaceView.invalidate();
                    if(secondSurfaceView != null) {
                        secondSurfaceView.setLayoutParams(params);
                        secondSurfaceView.invalidate();
                    }
                }
            });

            controller.setVideoFormat(videoFormat);
        }
    }

    /**
     * Calculate surface size, using screen size saved before.
     */
    public boolean computeLayout(int width, int height, ViewGroup.LayoutParams params, PlaybackController.VideoFormat format) {
        // Until the video and display sizes are known (zero after a new source) the layout stays.
        if (videoWidth * videoHeight == 0 || displayWidth * displayHeight == 0) {
            return false;
        }
        double surfaceWidth = width;
        double surfaceHeight = height;
        double screenWidth;
        // Applied only on the first layout after resetLayout, e.g. displayWidth 720 with
        // aspectRatio 1.25 gives 900; sizeApplied then keeps later layouts at the plain
        // displayWidth.
        if (!sizeApplied && !Double.valueOf(1.0).equals(aspectRatio)) {
            screenWidth = displayWidth * this.aspectRatio;
            sizeApplied = true;
        }
        else screenWidth = displayWidth;

        double screenHeight = displayHeight;
        double screenAR = screenWidth / screenHeight;
        double surfaceAR = surfaceWidth / surfaceHeight;

        // BEST_FIT example: a 1920x1080 window (AR 1.78) and a 720x576 display (AR 1.25);
        // surfaceAR exceeds screenAR, so the width becomes 1080 * 1.25 = 1350, giving 1350x1080
        // before scaling.
        switch (aspectMode) {
            case BEST_FIT:
                if (surfaceAR < screenAR) surfaceHeight = surfaceWidth / screenAR;
                else surfaceWidth = surfaceHeight * screenAR;
                break;

            // The fixed 16:9 and 4:3 modes fit inside the window the same way, ignoring the
            // display's own ratio.
            case SURFACE_16_9:
                double newAr = 16d / 9d;
                if (surfaceAR < newAr) surfaceHeight = surfaceWidth / newAr;
                else surfaceWidth = surfaceHeight * newAr;
                break;

            case SURFACE_4_3:
                newAr = 4d / 3d;
                if (surfaceAR < newAr) surfaceHeight = surfaceWidth / newAr;
                else surfaceWidth = surfaceHeight * newAr;
                break;

            // CROP compares the other way, so the surface covers the window and overflows one
            // side: with the numbers above the height becomes 1920 / 1.25 = 1536, giving
            // 1920x1536.
            case CROP:
                if (surfaceAR > screenAR) surfaceHeight = surfaceWidth / screenAR;
                else surfaceWidth = surfaceHeight * screenAR;
        }

        params.width = widthWithScale(surfaceWidth);
        params.height = heightWithScale(surfaceHeight);

        format.width = params.width;
        format.height = params.height;

        // True, so layoutPending is set after every computed layout.
        return true;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        resetLayout(true);
    }

    /**
     * Rounds up width * scale * videoWidth / displayWidth, e.g. 1350 with scale 1.5 and equal
     * video and display widths gives 2025. displayWidth is nonzero here because computeLayout
     * checked it.
     */
    private int widthWithScale(double width) {
        return (int) Math.ceil(width * scale * videoWidth / displayWidth);
    }

    private int heightWithScale(double height) {
        return (int) Math.ceil(height * scale * videoHeight / displayHeight);
    }

    public void resetLayout(boolean resetSize) {
        // Clearing sizeApplied lets the next layout use the aspectRatio stretch again; with
        // resetSize false the surface keeps its size until updateSurfaceSize runs.
        layoutPending = sizeApplied = false;
        if (resetSize) updateSurfaceSize();
    }

    public class PlayerStateObserver implements Observer<PlayCommand> {
        public PlaybackRequest request;
        public VideoOptions.Codec codec;

        @Override
        public void onChanged(@Nullable PlayCommand playCommand) {
            // A null command returns mode, scale, request and codec to their defaults without any
            // re-layout.
            if(playCommand == null) {
                aspectMode = VideoOptions.AspectRatio.BEST_FIT;
                scale = 1.0f;
                request = null;
                codec = null;
                return;
            }

            PlaybackRequest newRequest = playCommand.request;
            VideoOptions options = newRequest.videoOptions;
            VideoOptions.AspectRatio newMode = options.aspectRatio;
            // options.scale is a percentage, e.g. 150 becomes 1.5f.
            float newScale = options.scale / 100f;

            // Is request the same or is it a new source?
            boolean newSource = !newRequest.isSameChannel(request);
            if (newSource) {
                videoWidth = videoHeight = 0;
                displayWidth = displayHeight = 0;
                aspectRatio = 1.0;
                layoutPending = false;
            }

            // The codec is picked for the current cast state. A codec change alone still calls
            // resetLayout, with resetSize false.
            VideoOptions.Codec newCodec = options.pickCodec(ChromecastService.getInstance((Context) playerView).castConnected);
            if (aspectMode != newMode || Float.compare(scale, newScale) != 0 || newSource || newCodec != codec) {
                // Resize right away only when aspect ratio mode or scale changed for the same source
                boolean resetLayoutSize = !(aspectMode == newMode && scale == newScale || newSource);
                aspectMode = newMode;
                scale = newScale;
                request = newRequest;
                codec = newCodec;

                // E.g. scale 1.0 to 1.5 on the same source resizes now, while a new source does
                // not, because its sizes are zero and computeLayout would skip anyway.
                resetLayout(resetLayoutSize);
            }
        }
    }
}
