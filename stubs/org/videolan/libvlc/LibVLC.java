/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the options, user agent and referrer that the players made from it use when they open a
 * location, and the dialog callbacks set by Dialog.setCallbacks.
 */
public class LibVLC {

    /** Command-line style options ("--name=value"); http-user-agent and http-referrer are read. */
    final List<String> options;
    volatile String userAgent;
    volatile String httpReferer;
    volatile Dialog.Callbacks dialogCallbacks;
    volatile boolean released;
    /** Where a player with a renderer finds the Cast device to play on. */
    final Context context;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    /**
     * http is the User-Agent header sent when opening http(s); the application name is not used.
     */
    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    /**
     * Sent as the Referer header when opening http(s); an empty value sends none.
     */
    public void setHttpReferer(String referer) {
        httpReferer = referer;
    }

    public void release() {
        released = true;
        dialogCallbacks = null;
    }
}
