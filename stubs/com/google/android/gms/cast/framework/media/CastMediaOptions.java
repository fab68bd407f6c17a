/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.CastMediaOptions, written for running the app under
 * Robolectric.
 */
package com.google.android.gms.cast.framework.media;

/**
 * The media notification, the expanded controller (opened from the mini controller) and the image
 * picker.
 */
public class CastMediaOptions {

    final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;
    private final ImagePicker imagePicker;

    CastMediaOptions(NotificationOptions notificationOptions,
                     String expandedControllerActivityClassName, ImagePicker imagePicker) {
        this.notificationOptions = notificationOptions;
        this.expandedControllerActivityClassName = expandedControllerActivityClassName;
        this.imagePicker = imagePicker;
    }

    public String getExpandedControllerActivityClassName() {
        return expandedControllerActivityClassName;
    }

    public static final class Builder {

        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;
        private ImagePicker imagePicker;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            expandedControllerActivityClassName = className;
            return this;
        }

        public Builder setImagePicker(ImagePicker imagePicker) {
            this.imagePicker = imagePicker;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions, expandedControllerActivityClassName,
                    imagePicker);
        }
    }
}
