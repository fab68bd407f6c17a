/*
 * A Runnable that tears down a libVLC MediaPlayer: pause, detach and free its Media, free the
 * player, then clear VlcPlayer.releaseThread.
 */
package app.player.vlc;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerReleaser implements Runnable {

    public final MediaPlayer player;

    public PlayerReleaser(VlcPlayer owner, MediaPlayer mediaPlayer) {
        player = mediaPlayer;
    }

    @Override
    public void run() {
        player.pause();

        final Media media = player.getMedia();
        if (media != null) {
            // The listener and the player's reference are cleared before release, so no events
            // reach a freed Media.
            media.setEventListener(null);
            player.setMedia(null);
            media.release();
        }

        player.release();
        VlcPlayer.releaseThread = null;
    }
}
