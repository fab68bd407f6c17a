/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaInfo, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

/**
 * A media item: its URL (content id), stream type, MIME type, metadata, tracks and custom data.
 */
public class MediaInfo {

    /**
     * getContentId
     */
    public String a_5;

    /**
     * getStreamType: 1 buffered, 2 live.
     */
    public int b;

    /**
     * getContentType
     */
    public String c;

    /**
     * getMetadata
     */
    public MediaMetadata d;

    /**
     * getStreamDuration in ms; -1 when unknown (live).
     */
    public long e;

    /**
     * getMediaTracks
     */
    public List<MediaTrack> f;

    /**
     * getCustomData
     */
    public JSONObject p;

    /**
     * The stand-in keeps the content id, stream type, content type, metadata, duration and
     * tracks; the other values (text track style, ad breaks, entity, HLS formats...) stay unused.
     */
    public MediaInfo(String contentId, int streamType, String contentType, MediaMetadata metadata,
                     long streamDuration, List<MediaTrack> mediaTracks, Object textTrackStyle,
                     String customDataJson, Object adBreaks, Object adBreakClips, String entity,
                     Object vastAdsRequest, long startAbsoluteTime, String hlsSegmentFormat,
                     String hlsVideoSegmentFormat) {
        a_5 = contentId;
        b = streamType;
        c = contentType;
        d = metadata;
        e = streamDuration;
        f = mediaTracks;
    }
}
