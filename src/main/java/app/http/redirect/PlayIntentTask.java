package app.http.redirect;

import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.core.util.MainThread;

/**
 * Hands a stream intent of the local HTTP server to every registered host, on the main thread.
 */
public class PlayIntentTask implements Runnable {

    /**
     * Copy-on-write, so hosts may add or remove themselves while the set is iterated.
     */
    public static final Set<PlayerHost> hosts = new CopyOnWriteArraySet<>();

    public final Intent intent;

    public PlayIntentTask(Intent intent) {
        this.intent = intent;
    }

    public static void send(Intent intent) {
        MainThread.runOnMainThread(new PlayIntentTask(intent));
    }

    @Override
    public void run() {
        for (PlayerHost host : hosts) {
            host.playIntent(intent);
        }
    }
}
