/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.NotificationOptions, written for running the app
 * under Robolectric.
 */
package com.google.android.gms.cast.framework.media;

import java.util.List;

/**
 * The actions, small icon and target activity of the Cast media notification.
 */
public class NotificationOptions {

    final List<String> actions;
    final int smallIconDrawableResId;
    final String targetActivityClassName;

    NotificationOptions(Builder builder) {
        actions = builder.actions;
        smallIconDrawableResId = builder.smallIconDrawableResId;
        targetActivityClassName = builder.targetActivityClassName;
    }

    public static final class Builder {

        private List<String> actions;
        private String targetActivityClassName;
        private int smallIconDrawableResId;

        /**
         * The stand-in has no compact view, so compatActionIndices is not kept.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            smallIconDrawableResId = resId;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
