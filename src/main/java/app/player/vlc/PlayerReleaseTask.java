/*
 * A PlayerTask that frees one libVLC MediaPlayer of a VlcPlayer through VlcPlayer.releasePlayer
 * and then runs the optional onStopped callback. The PlaybackController passed to run is not used.
 */
package app.player.vlc;

import app.core.playback.PlaybackController;
import app.core.playback.PlayerTask;

import org.videolan.libvlc.MediaPlayer;

public class PlayerReleaseTask implements PlayerTask {

    public final VlcPlayer owner;
    public final MediaPlayer player;
    public final Runnable onStopped;

    public PlayerReleaseTask(VlcPlayer owner, MediaPlayer player, Runnable onStopped) {
        this.owner = owner;
        this.player = player;
        this.onStopped = onStopped;
    }

    @Override
    public void run(PlaybackController service) {
        VlcPlayer.releasePlayer(owner, player);
        if (onStopped != null)
            onStopped.run();
    }
}
