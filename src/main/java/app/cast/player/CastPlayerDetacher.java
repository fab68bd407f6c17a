package app.cast.player;

import a.b.a.b.c.g.q.d_2;

/**
 * Unregisters the status listener from the current client and the session callback from the
 * service. player.remoteClient stays set.
 */
public class CastPlayerDetacher implements Runnable {

    public final CastPlayer player;

    public CastPlayerDetacher(CastPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        final d_2 remoteClient = player.remoteClient;
        if (remoteClient != null) {
            remoteClient.b(player.statusListener);
        }
        player.service.removeListener(player.sessionCallback);
    }
}
