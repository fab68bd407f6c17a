/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaInfo, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

/**
 * A media item: its URL (content id), stream type, MIME type, metadata, tracks and custom data.
 * The stand-in keeps no other values (text track style, ad breaks, entity, HLS formats...).
 */
public class MediaInfo {

    private final String contentId;
    /**
     * 1 buffered, 2 live; -1 until set.
     */
    private int streamType = -1;
    private String contentType;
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

    public int getStreamType() {
        return streamType;
    }

    public String getContentType() {
        return contentType;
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

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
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
