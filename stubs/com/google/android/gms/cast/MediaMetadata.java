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

    private final List<WebImage> images = new ArrayList<>();

    /**
     * The values by key; TITLE is a string.
     */
    private final Bundle values = new Bundle();

    /**
     * Nothing in the stand-in tells media types apart, so mediaType is not kept.
     */
    public MediaMetadata(int mediaType) {
    }

    /**
     * Throws IllegalArgumentException for an empty key.
     */
    public void putString(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("null and empty keys are not allowed");
        }
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }
}
