/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.media.ImageHints,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework.media;

/**
 * What an image is picked for.
 */
public class ImageHints {

    /**
     * 0 notification thumbnail, 1 background.
     */
    private int type;

    public int getType() {
        return type;
    }
}
