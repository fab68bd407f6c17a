/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.media.MediaQueue,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver's queue of a RemoteMediaClient; its callbacks hear when its items are reloaded.
 */
public class MediaQueue {

    private final List<Callback> callbacks = new ArrayList<>();

    public void registerCallback(Callback callback) {
        checkMainThread();
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        checkMainThread();
        callbacks.remove(callback);
    }

    /**
     * Told after the queue's items were reloaded, e.g. by a new load.
     */
    void itemsReloaded() {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.itemsReloaded();
        }
    }

    static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    public abstract static class Callback {

        public void itemsReloaded() {
        }
    }
}
