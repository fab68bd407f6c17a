/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.media.ImagePicker,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

/**
 * Picks which image of the metadata to show; by default the first.
 */
public class ImagePicker {

    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
        return mediaMetadata != null && mediaMetadata.hasImages() ? mediaMetadata.getImages().get(0) : null;
    }
}
