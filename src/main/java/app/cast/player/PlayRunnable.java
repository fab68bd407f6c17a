/*
 * Resumes or starts playback on the cast device through the player's current client, read when
 * run, so nothing happens while no session is attached.
 */
package app.cast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class PlayRunnable implements Runnable {

    public final ChromecastPlayer player;

    public PlayRunnable(ChromecastPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        final RemoteMediaClient client = player.remoteMediaClient;
        if (client != null) {
            client.play();
        }
    }
}
