/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.MediaIntentReceiver, written for running the app
 * under Robolectric. Only its action names are used.
 */
package com.google.android.gms.cast.framework.media;

public class MediaIntentReceiver {

    public static final String ACTION_TOGGLE_PLAYBACK =
            "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP_CASTING =
            "com.google.android.gms.cast.framework.action.STOP_CASTING";
}
