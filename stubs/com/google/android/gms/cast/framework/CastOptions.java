/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastOptions, written
 * for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * The media options. The stand-in device launches no receiver application, so its id is not kept.
 */
public class CastOptions {

    private final CastMediaOptions castMediaOptions;

    CastOptions(CastMediaOptions castMediaOptions) {
        this.castMediaOptions = castMediaOptions;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static final class Builder {

        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(castMediaOptions);
        }
    }
}
