/*
 * Reverses CastPlayer's registrations: it removes the status listener from the current remote
 * client, if there is one, then removes the session callback from the service. player.remoteClient
 * itself is left set.
 */
package app.cast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastPlayerDetacher implements Runnable {

    public final CastPlayer player;

    public CastPlayerDetacher(CastPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        final RemoteMediaClient remoteClient = player.remoteClient;
        if (remoteClient != null) {
            remoteClient.unregisterCallback(player.statusListener);
        }
        player.service.removeListener(player.sessionCallback);
    }
}
