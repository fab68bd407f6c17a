/*
 * Computes the video surface layout for a VlcPlayer on top of VideoScaler. Video size comes from
 * libVLC's new-layout callback or, until one arrives, from the media's first video track. Player
 * events (MediaChanged, VisualStarted) and the layout callback trigger updateSurfaceSize. Surface
 * destruction clears the known size, so the next layout falls back to the track-based path.
 */
package app.player.vlc;

import android.util.Log;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import app.core.playback.VideoScaler;
import app.core.playback.PlaybackController.VideoFormat;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;

public class VlcVideoLayout extends VideoScaler implements IVLCVout.OnNewVideoLayoutListener, PlayerListener, IVLCVout.Callback {

    /**
     * Reads the first video track through a reflective call to Media.nativeGetTracks and corrects
     * its size for rotation and sample aspect. It then multiplies videoFormat.scale by the factor
     * that fits the video to the surface, or fills the surface when fixedWidth is set. It returns
     * false when no video track is found or its size is zero.
     */
    public final boolean scaleLayout(VideoFormat videoFormat, boolean fixedWidth) {
        // Вычисление масштаба
        int surfaceWidth = videoFormat.width;
        int surfaceHeight = videoFormat.height;
        float factor;

        int videoWidth;
        int videoHeight;

        VlcPlayer player = (VlcPlayer) controller;

        Media.VideoTrack vlcVideoTrack = null;

        MediaPlayer mp = player.getMediaPlayer();
        if (mp != null) {
            Media media = mp.getMedia();
            if (media != null) {
                try {
                    Method m = Media.class.getDeclaredMethod("nativeGetTracks");
                    m.setAccessible(true);
                    Media.Track[] tracks = (Media.Track[]) m.invoke(media);
                    if (tracks != null) {
                        for (Media.Track track : tracks) {
                            if (track.type == Media.Track.Type.Video) {
                                vlcVideoTrack = (Media.VideoTrack) track;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("i", "Error invocation Media.nativeGetTracks", e);
                } finally {
                    // The Media from getMedia is released after the lookup, whether the lookup
                    // succeeded or not.
                    media.release();
                }
            }
        }

        if (vlcVideoTrack != null) {
            videoWidth = vlcVideoTrack.width;
            videoHeight = vlcVideoTrack.height;
            if (videoWidth * videoHeight == 0) {
                return false;
            }

            // These orientations are rotated by 90 degrees, so width and height swap.
            if (vlcVideoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                    || vlcVideoTrack.orientation == Media.VideoTrack.Orientation.RightTop) {
                int tempSar = videoWidth;
                videoWidth = videoHeight;
                videoHeight = tempSar;
            }

            if (vlcVideoTrack.sarNum != vlcVideoTrack.sarDen) {
                // Width is scaled by the sample aspect with integer division; for example, 720
                // wide with 16:15 gives 768.
                videoWidth = videoWidth * vlcVideoTrack.sarNum / vlcVideoTrack.sarDen;
            }
        } else {
            return false;
        }

        // With fixedWidth false, a surface at least as wide in ratio as the video scales by
        // height, so the video fits inside. With fixedWidth true the choice flips, so the video
        // fills the surface. For example, with a 1920x1080 surface and 640x480 video, fit gives
        // 2.25 and crop gives 3.0.
        if (fixedWidth == surfaceWidth / (float) surfaceHeight >= videoWidth / (float) videoHeight) {
            factor = surfaceWidth / (float) videoWidth;
        } else {
            factor = surfaceHeight / (float) videoHeight;
        }

        videoFormat.scale *= factor;
        return true;
    }

    public final boolean applyScaleIfNeeded(VideoFormat videoFormat) {
        // A scale of exactly 1 needs no track lookup and counts as success.
        if (Float.compare(1f, videoFormat.scale) != 0) {
            return scaleLayout(videoFormat, false);
        }
        return true;
    }

    @Override
    public boolean computeLayout(int surfaceWidth, int surfaceHeight, ViewGroup.LayoutParams lp, VideoFormat videoFormat) {
        // No size has come from the layout callback yet, so the view fills its parent and any
        // scaling is worked out from the media track.
        if (videoWidth * videoHeight == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            videoFormat.width = surfaceWidth;
            videoFormat.height = surfaceHeight;
            videoFormat.scale = this.scale;

            switch (aspectMode) {
                case BEST_FIT:
                    return applyScaleIfNeeded(videoFormat);

                case SURFACE_16_9:
                    videoFormat.aspectRatio = "16:9";
                    return applyScaleIfNeeded(videoFormat);

                case SURFACE_4_3:
                    videoFormat.aspectRatio = "4:3";
                    return applyScaleIfNeeded(videoFormat);

                case CROP:
                    return scaleLayout(videoFormat, true);

                default:
                    // Other aspect modes report that no layout could be computed.
                    return false;
            }
        } else {
            // Once dimensions are known, the base scaler computes the layout and the result is
            // always true.
            super.computeLayout(surfaceWidth, surfaceHeight, lp, videoFormat);
            return true;
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Callbacks after the size has been applied, and zero-sized layouts, leave the stored size
        // unchanged.
        if (sizeApplied) {
            return;
        }

        if (width * height == 0) {
            return;
        }

        videoWidth = width;
        videoHeight = height;
        displayWidth = visibleWidth;
        displayHeight = visibleHeight;

        double aspectRatio = sarNum / (double) sarDen;
        // Only a non-square pixel aspect is stored; for example, sar 4:3 stores about 1.333, while
        // 1:1 keeps the previous value.
        if (Double.compare(aspectRatio, 1.0) != 0) {
            this.aspectRatio = aspectRatio;
        }

        updateSurfaceSize();
    }

    @Override
    public void onEvent(PlayerEvent event) {
        switch (event) {
            case MediaChanged:
                // On a media change the surface is updated only while no size is known.
                if (videoWidth * videoHeight == 0) {
                    updateSurfaceSize();
                }
                break;

            case VisualStarted:
                if (!sizeApplied) {
                    updateSurfaceSize();
                    if (!layoutPending) {
                        sizeApplied = false;
                    }
                }
                break;
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        // Clearing the size sends the next computeLayout down the track-based path, and resets the
        // aspect to square.
        videoWidth = videoHeight = displayWidth = displayHeight = 0;
        aspectRatio = 1;

        layoutPending = false;
    }

    public VlcVideoLayout(VlcPlayer controller) {
        super(controller);
    }
}
