/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.CastMediaControlIntent,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    /**
     * The Cast default media receiver application.
     */
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
}
