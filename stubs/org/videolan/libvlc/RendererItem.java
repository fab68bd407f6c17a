/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

/**
 * A device found by a RendererDiscoverer, that a MediaPlayer can play to (setRenderer).
 */
public class RendererItem {

    public final String name;
    public final String displayName;

    RendererItem(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /** The stand-in holds nothing for the item, so there is nothing to let go of. */
    public void release() {
    }
}
