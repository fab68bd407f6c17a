package app.player.video;

import android.view.SurfaceView;

import androidx.core.util.Consumer;

/**
 * Receives the SurfaceView from VideoPlayerView.addVideoSurface and hands it to the size listener and the
 * player.
 */
public class SurfaceConsumer implements Consumer {

    public final ProgramLoadConsumer owner;

    @Override
    public void accept(Object programSurfaceView) {
        SurfaceView surfaceView = (SurfaceView) programSurfaceView;
        // The size listener gets the surface and re-lays out before the player's own reference
        // changes.
        owner.player.videoSizeListener.surfaceView = surfaceView;
        owner.player.videoSizeListener.resetLayout(true);
        owner.player.surfaceView = surfaceView;
    }

    public SurfaceConsumer(ProgramLoadConsumer programLoadConsumer) {
        this.owner = programLoadConsumer;
    }
}
