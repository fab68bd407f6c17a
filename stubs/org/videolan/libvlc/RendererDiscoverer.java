/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

import com.google.android.gms.cast.framework.CastButtonFactory;

/**
 * Finds devices to play to. The stand-in has one discovery service, which finds one Cast device,
 * "Living Room TV" (the device the Cast stand-in shows), when started.
 */
public class RendererDiscoverer {

    public static class Description {
        public final String name;

        Description(String name) {
            this.name = name;
        }
    }

    public static class Event extends VLCEvent {
        public static final int ItemAdded = 0x502;
        public static final int ItemDeleted = 0x503;

        private final RendererItem item;

        Event(int type, RendererItem item) {
            super(type);
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    static final String SERVICE = "cast";

    private final LibVLC libVLC;
    private final String name;
    private EventListener eventListener;
    private boolean started;

    public static Description[] list(LibVLC libVLC) {
        return new Description[] { new Description(SERVICE) };
    }

    public RendererDiscoverer(LibVLC libVLC, String name) {
        this.libVLC = libVLC;
        this.name = name;
    }

    public synchronized void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * Reports the device found (ItemAdded) to the listener on the calling thread. False when the
     * LibVLC is released or the service is unknown; true when already started.
     */
    public synchronized boolean start() {
        if (libVLC.released || !SERVICE.equals(name)) {
            return false;
        }
        if (!started) {
            started = true;
            if (eventListener != null) {
                eventListener.onEvent(new Event(Event.ItemAdded, new RendererItem(CastButtonFactory.DEVICE_NAME, CastButtonFactory.DEVICE_NAME)));
            }
        }
        return true;
    }

    public synchronized void stop() {
        started = false;
    }

    /** Stops it and drops its listener; it reports nothing more. */
    public synchronized void release() {
        stop();
        eventListener = null;
    }
}
