/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaTrack, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

/**
 * A track of a media item, as the receiver reports it.
 */
public class MediaTrack {

    private long id;

    /**
     * 1 text, 2 audio, 3 video.
     */
    private int type;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
