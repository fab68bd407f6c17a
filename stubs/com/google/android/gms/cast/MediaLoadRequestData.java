/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaLoadRequestData, written
 * for running the app under Robolectric.
 */
package com.google.android.gms.cast;

/**
 * What to load on the receiver: the item, whether it starts playing, and where. The stand-in
 * plays single items at normal rate and finds no tracks, so queue data, playback rate, active
 * track ids, custom data and credentials are not kept.
 */
public class MediaLoadRequestData {

    private MediaInfo mediaInfo;
    private Boolean autoplay = true;
    private long currentTime = -1;

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Null means true.
     */
    public Boolean getAutoplay() {
        return autoplay;
    }

    /**
     * Start position in ms; -1 means the default position.
     */
    public long getCurrentTime() {
        return currentTime;
    }

    public static class Builder {

        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            data.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            data.autoplay = autoplay;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            data.currentTime = currentTime;
            return this;
        }

        /**
         * Between 0.5 and 2.0.
         */
        public Builder setPlaybackRate(double playbackRate) {
            if (Double.compare(playbackRate, 2.0) > 0 || Double.compare(playbackRate, 0.5) < 0) {
                throw new IllegalArgumentException("playbackRate must be between PLAYBACK_RATE_MIN and PLAYBACK_RATE_MAX");
            }
            return this;
        }

        public MediaLoadRequestData build() {
            return data;
        }
    }
}
