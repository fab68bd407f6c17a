/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.CastMediaOptions, written for running the app under
 * Robolectric.
 */
package com.google.android.gms.cast.framework.media;

/**
 * The media notification and the expanded controller (opened from the mini controller). Nothing
 * in the stand-in shows artwork, so the image picker is not kept.
 */
public class CastMediaOptions {

    final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;

    CastMediaOptions(NotificationOptions notificationOptions,
                     String expandedControllerActivityClassName) {
        this.notificationOptions = notificationOptions;
        this.expandedControllerActivityClassName = expandedControllerActivityClassName;
    }

    public String getExpandedControllerActivityClassName() {
        return expandedControllerActivityClassName;
    }

    public static final class Builder {

        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            expandedControllerActivityClassName = className;
            return this;
        }

        public Builder setImagePicker(ImagePicker imagePicker) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions, expandedControllerActivityClassName);
        }
    }
}
