/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

/**
 * An event reported by a player or a renderer discoverer; type is one of the Event constants of
 * its source.
 */
public abstract class VLCEvent {

    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
