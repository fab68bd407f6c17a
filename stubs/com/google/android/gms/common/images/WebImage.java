/*
 * Stand-in for the Play services class com.google.android.gms.common.images.WebImage, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * An image on the web, with its size in pixels (0 when unknown).
 */
public class WebImage {

    private final Uri url;
    private final int width;
    private final int height;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
