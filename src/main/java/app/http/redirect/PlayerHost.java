package app.http.redirect;

import android.content.Intent;

/**
 * A player that takes streams handed over by the local HTTP server. Hosts register themselves in
 * PlayIntentTask.hosts.
 */
public interface PlayerHost {
    /**
     * Plays the stream of the intent; its data is the address on the local server.
     */
    void playIntent(Intent intent);

    /**
     * The local server has stopped.
     */
    void onPlayerDetached();
}
