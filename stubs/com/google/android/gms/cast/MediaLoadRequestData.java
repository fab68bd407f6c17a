/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaLoadRequestData, written
 * for running the app under Robolectric.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * What to load on the receiver: the item, whether it starts playing, and where.
 */
public class MediaLoadRequestData {

    private final MediaInfo mediaInfo;
    private final Boolean autoplay;
    private final long currentTime;

    /**
     * The stand-in plays single items at normal rate and finds no tracks, so queue data, playback
     * rate, active track ids, custom data and credentials stay unused.
     */
    public MediaLoadRequestData(MediaInfo mediaInfo, Object queueData, Boolean autoplay,
                                long currentTime, double playbackRate, long[] activeTrackIds,
                                JSONObject customData, String credentials, String credentialsType,
                                String atvCredentials, String atvCredentialsType) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.currentTime = currentTime;
    }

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
}
