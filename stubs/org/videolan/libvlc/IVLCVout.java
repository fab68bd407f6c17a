/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * The video output of a MediaPlayer (MediaPlayer.getVLCVout()).
 */
public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth,
                int visibleHeight, int sarNum, int sarDen);
    }

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoView);

    void setSubtitlesView(SurfaceView subtitlesView);

    /**
     * Throws IllegalStateException when no video view is set or views are already attached.
     */
    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
