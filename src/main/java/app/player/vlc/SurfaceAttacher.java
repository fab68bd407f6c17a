/*
 * Connects a SurfaceView handed over by the player's start logic to the VLC video output. A
 * released player is left alone. If views are already attached, only the start callback runs.
 * Otherwise the surface is stored in the shared video layout and set as the VLC video view, along
 * with the optional subtitle surface. The layout is then registered as the output callback, the
 * views are attached, and the start callback runs; a failed attach is published as an Error event.
 */
package app.player.vlc;

import android.util.Log;
import android.view.SurfaceView;

import androidx.core.util.Consumer;

import app.core.playback.VideoPlayerView;
import e.a.a.a.a.l0.state.PlayerEvent;

import org.videolan.libvlc.IVLCVout;

public class SurfaceAttacher implements Consumer<SurfaceView> {
    public final VlcStartConsumer owner;
    public final VideoPlayerView state;

    public SurfaceAttacher(VlcStartConsumer owner, VideoPlayerView state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void accept(SurfaceView surfaceView) {

        // The vout of a released player must not be touched, so in that case not even onStarted
        // runs.
        if (owner.player.isReleased()) {
            return;
        }

        // When views are already attached, the wiring below is skipped so the layout callback is
        // not added a second time.
        if (owner.player.getVLCVout().areViewsAttached()) {
            Runnable onStarted = owner.onStarted;
            if (onStarted != null) {
                onStarted.run();
            }

        } else {
            final IVLCVout vlcVout = owner.player.getVLCVout();
            final VlcVideoLayout layout = owner.owner.vlcOutput;
            // The layout gets the new surface before resetLayout, so its recomputation uses this
            // surface.
            layout.surfaceView = surfaceView;
            layout.resetLayout(true);
            vlcVout.setVideoView(surfaceView);

            final SurfaceView surface = state.getSubtitlesSurface();
            if (surface != null) {
                vlcVout.setSubtitlesView(surface);
            }

            vlcVout.addCallback(owner.owner.vlcOutput);
            try {
                vlcVout.attachViews(owner.owner.vlcOutput);
                if (owner.onStarted != null) {
                    owner.onStarted.run();
                }
            } catch (final IllegalArgumentException | IllegalStateException e) {
                // An attach that failed only because the player was released in the meantime is
                // not reported.
                if (!owner.player.isReleased()) {
                    owner.owner.eventPublisher.forwardEvent(PlayerEvent.Error);
                    Log.e("i", "Error attach view", e);
                }
            }
            surfaceView.invalidate();
        }
    }
}
