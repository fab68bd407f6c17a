/*
 * Stand-in for the Play services class com.google.android.gms.common.images.WebImage, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * An image on the web, with its size in pixels (0 when unknown). Nothing in the stand-in shows
 * artwork, so none of them is kept.
 */
public class WebImage {

    public WebImage(Uri url, int width, int height) {
    }
}
