/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaInfo, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

/**
 * A media item: its URL (content id), metadata, tracks and custom data. The stand-in receiver
 * reads no other values, so the stream type, MIME type and the rest (text track style, ad breaks,
 * entity, HLS formats...) are not kept.
 */
public class MediaInfo {

    private final String contentId;
    private MediaMetadata metadata;
    /**
     * In ms; -1 when unknown (live).
     */
    private long streamDuration = -1;
    private List<MediaTrack> mediaTracks;
    private JSONObject customData;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /**
     * The stand-in receiver reports the tracks it found in the stream this way.
     */
    public void setMediaTracks(List<MediaTrack> mediaTracks) {
        this.mediaTracks = mediaTracks;
    }

    public static class Builder {

        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            if (contentId == null) {
                throw new IllegalArgumentException("contentID cannot be null");
            }
            mediaInfo = new MediaInfo(contentId);
        }

        /**
         * 1 buffered, 2 live.
         */
        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mediaInfo.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
