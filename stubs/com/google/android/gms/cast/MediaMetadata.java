/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaMetadata, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Title and images of a media item.
 */
public class MediaMetadata {

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    /**
     * getImages
     */
    public final List<WebImage> a_5 = new ArrayList<>();

    /**
     * The values by key; TITLE is a string.
     */
    public final Bundle b = new Bundle();

    /**
     * Nothing in the stand-in tells media types apart, so mediaType is not kept.
     */
    public MediaMetadata(int mediaType) {
    }

    /**
     * Checks that a value of the given type (1 = string) may be stored under the key.
     */
    public static void a(String key, int type) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("null and empty keys are not allowed");
        }
        if (KEY_TITLE.equals(key) && type != 1) {
            throw new IllegalArgumentException("Value for " + key + " must be a string");
        }
    }

    public boolean hasImages() {
        return !a_5.isEmpty();
    }
}
