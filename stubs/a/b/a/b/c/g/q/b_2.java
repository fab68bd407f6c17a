/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.media.MediaQueue
 * (obfuscated here as a.b.a.b.c.g.q.b_2), written for running the app under Robolectric.
 */
package a.b.a.b.c.g.q;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver's queue of a RemoteMediaClient; its callbacks hear when its items are reloaded.
 */
public class b_2 {

    /**
     * The registered callbacks (registerCallback / unregisterCallback).
     */
    public final List<a_2> m = new ArrayList<>();

    /**
     * Told after the queue's items were reloaded, e.g. by a new load.
     */
    void itemsReloaded() {
        for (a_2 callback : new ArrayList<>(m)) {
            callback.a();
        }
    }

    /**
     * MediaQueue.Callback
     */
    public abstract static class a_2 {

        /**
         * itemsReloaded
         */
        public void a() {
        }
    }
}
