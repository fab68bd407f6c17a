package app.cast.player;

import a.b.a.b.c.g.q.d_2;

/**
 * Reads the client when run, so it does nothing if the session has already ended.
 */
public class PauseRunnable implements Runnable {

    public final ChromecastPlayer player;

    public PauseRunnable(ChromecastPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        final d_2 client = player.remoteMediaClient;
        if (client != null) {
            client.t();
        }
    }
}
