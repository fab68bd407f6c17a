/*
 * A PlayerTask that makes sure the VlcPlayer has a MediaPlayer bound to the current cast renderer,
 * then starts loading. It first discards the existing player if its listener is no longer
 * registered or the renderer has changed. If no player is left, it creates a VideoTrackMediaPlayer
 * and wires its listeners and renderer. Loading runs at once, or, for a new player without
 * attached views, is deferred until the activity supplies a surface.
 */
package app.player.vlc;

import android.util.Log;

import app.core.factory.Utils;
import app.core.playback.PlaybackController;
import app.core.playback.PlayerTask;
import e.a.a.a.a.l0.state.PlayerEvent;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class PlayerStarter implements PlayerTask {

    public final VlcPlayer controller;

    public PlayerStarter(VlcPlayer controller) {
        this.controller = controller;
    }

    @Override
    public void run(PlaybackController playbackController) {

        // Release the current player unless the listener is registered and the renderer is unchanged.
        try {
            if (!(controller.eventPublisher.listeners.contains(controller.playbackListener) &&
                (controller.rendererItem == CastRendererManager.getInstance(controller.context).findRenderer()))) {
                final MediaPlayer player = controller.mediaPlayerRef.get();
                // compareAndSet clears the reference only if no other thread swapped it in the
                // meantime, so the same player is not reset and freed twice.
                if (controller.mediaPlayerRef.compareAndSet(player, null) && player != null) {
                    controller.resetPlayer(player);
                    VlcPlayer.releasePlayer(controller, player);
                }
            }
        } catch (Exception e) {
            Log.e("i", "Error when releasing player", e);
        }

        // Records whether this run built the player; only then can a deferred start be scheduled.
        boolean created = false;
        MediaPlayer player = controller.mediaPlayerRef.get();
        if (player == null) {
            created = true;
            player = controller.new VideoTrackMediaPlayer();
            controller.mediaPlayerRef.set(player);

            controller.eventPublisher.addListener(controller.playbackListener);

            player.setEventListener(controller.eventHandler);

            controller.rendererItem = CastRendererManager.getInstance(controller.context).findRenderer();

            if (controller.rendererItem != null) {
                Utils.logDebug("i", "create player with renderer " + controller.rendererItem);
                player.setRenderer(controller.rendererItem);
            } else {
                final boolean castConnected = ChromecastService.getInstance(controller.context).castConnected;
                // With Chromecast connected but no renderer found, the start fails: an Error event
                // is published and the controller stops, so loadTask never runs.
                if (castConnected) {
                    controller.eventPublisher.onEvent(PlayerEvent.Error);
                    controller.stopWith(null);
                    return;
                } else
                    Utils.logDebug("i", "create player no renderer");
            }
        } else {
            // A released player is left alone and nothing is loaded.
            if (player.isReleased())
                return;
        }

        // Loading waits for the activity's surface only for a freshly created player with no views
        // attached; an existing player in that state does nothing here.
        if (!controller.service.isBound() && !ChromecastService.getInstance(controller.service).castConnected
                && !player.getVLCVout().areViewsAttached()) {
            if (created) {
                controller.service.runOnActivity(new VlcStartConsumer(controller, player, controller.loadTask));
            }
        } else {
            controller.loadTask.run();
        }
    }
}
