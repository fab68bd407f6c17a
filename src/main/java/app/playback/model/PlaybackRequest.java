/*
 * Holds everything needed to play a channel: playlist and channel ids, the stream URL, EPG keys,
 * headers, video options and catchup settings. fromIntent and writeToIntent use the same extra
 * keys, so a request can travel between components inside an Intent; toString also goes through
 * writeToIntent. buildCatchupUrl holds the main logic. When catchupOptions describe a non-live
 * window it rewrites the stream URL for that catchup type; otherwise it returns url untouched.
 * withCatchup returns a copy that differs only in catchupOptions.
 */
package app.playback.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.catchup.CatchupHelper;
import app.catchup.CatchupParams;
import app.core.epg.ChannelKey;
import app.core.util.AppPrefs;
import app.playback.model.VideoOptions.AspectRatio;
import app.playback.model.VideoOptions.Codec;
import app.tvg.playlist.SourceKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Parameters required to start the video player.
 */
public class PlaybackRequest implements ChannelKey {

    /**
     * Shared formatter for Xtream Codes timeshift start times. It is set to UTC below, so e.g.
     * epoch 0 formats as "1970-01-01:00-00" on any device.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd:HH-mm");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Both ids are -1 when read from an intent without them.
     */
    public final long playlistId;
    public final long channelId;

    /**
     * url is the address buildCatchupUrl rewrites; extractUserAgent swaps in a stripped url while
     * dbUrl keeps its value.
     */
    public final String url;
    public final String dbUrl;
    public final String category;
    public final boolean favorites;
    public final String title;
    public final int number;
    public final int position;
    public final String httpReferer;
    /**
     * Unlike most fields these are not final, so the values the ChannelKey getters return can
     * change after construction.
     */
    public String tvgId;
    public String tvgName;
    public int tvgTimeShift;
    public final String logo;
    public final String userAgent;
    public final boolean parentalControl;

    public final VideoOptions videoOptions;
    public final SourceKey playerOptions;
    public CatchupParams catchupOptions;

    /**
     * dbUrl comes before url in the parameter list, and httpRefererAgent is stored as httpReferer;
     * arguments are stored as given, with no checks.
     */
    public PlaybackRequest(long playlistId, long channelId, String dbUrl, String url,
                           String category, boolean favorites, String title, int number,
                           int position, String tvgId, String tvgName, int tvgTimeShift,
                           String logo, String userAgent, String httpRefererAgent,
                           boolean parentalControl,  VideoOptions options,
                           SourceKey playerOptions, CatchupParams catchupOptions) {
        this.playlistId = playlistId;
        this.channelId = channelId;
        this.dbUrl = dbUrl;
        this.url = url;
        this.category = category;
        this.favorites = favorites;
        this.title = title;
        this.number = number;
        this.position = position;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.tvgTimeShift = tvgTimeShift;
        this.logo = logo;
        this.userAgent = userAgent;
        this.httpReferer = httpRefererAgent;
        this.parentalControl = parentalControl;
        this.videoOptions = options;
        this.playerOptions = playerOptions;
        this.catchupOptions = catchupOptions;
    }

    public boolean isSameChannel(PlaybackRequest request) {
        // Only playlistId and number decide; channelId, url and catchup are ignored. Two requests
        // read from intents lacking both extras (-1, -1) count as the same.
        return request != null && playlistId == request.playlistId && number == request.number;
    }

    /**
     * Extract channel playback parameters from intent.
     */
    public static PlaybackRequest fromIntent(Intent intent, Context context) {
        // url is the only required extra; the others fall back to -1, 0, false or null.
        String url = intent.getStringExtra("url");
        if (url == null) {
            return null;
        }

        long playlistId = intent.getLongExtra("playlistId", -1);
        long channelId = intent.getLongExtra("channelId", -1);
        String dbUrl = intent.getStringExtra("dbUrl");
        String category = intent.getStringExtra("category");
        boolean favorites = intent.getBooleanExtra("favorites", false);
        String title = intent.getStringExtra("title");
        int number = intent.getIntExtra("number", -1);
        int position = intent.getIntExtra("position", -1);
        String tvgId = intent.getStringExtra("tvgId");
        String tvgName = intent.getStringExtra("tvgName");
        int tvgTimeShift = intent.getIntExtra("tvgTimeShift", 0);
        String logo = intent.getStringExtra("logo");
        String userAgent = intent.getStringExtra("userAgent");
        String httpRefererAgent = intent.getStringExtra("httpRefererAgent");
        boolean parentalControl = intent.getBooleanExtra("parentalControl", false);

        Bundle videoOptions = intent.getBundleExtra("videoOptions");
        if (videoOptions == null) {
            videoOptions = new Bundle();
        }
        // With a null context the default is AUTO, otherwise the stored decode mode; that default
        // covers both the local and the cast codec.
        Codec defaultCodec = context == null ?
                VideoOptions.Codec.AUTO : AppPrefs.getInstance(context).getDecodeMode();
        // Missing keys fall back to aspect BEST_FIT, scale 100 and track -1. A stored code that
        // matches no constant makes fromCode return null.
        VideoOptions codecs = new VideoOptions(
                Codec.fromCode(videoOptions.getInt(
                        "codec", defaultCodec.code)
                ),
                Codec.fromCode(videoOptions.getInt(
                        "chromecast_codec", defaultCodec.code)
                ),
                AspectRatio.fromCode(videoOptions.getInt(
                        "aspect_ratio", VideoOptions.AspectRatio.BEST_FIT.code)
                ),
                videoOptions.getInt("scale", 100),
                videoOptions.getInt("audio_track", -1),
                videoOptions.getInt("subtitles_track", -1)
        );

        // Catchup
        SourceKey source = CatchupHelper.readSettingsFromIntent(intent, null);
        // Reads the bundle that writeToIntent stores under "catchupOptions", which may be null.
        CatchupParams catchupOptions = CatchupParams.fromBundle(intent.getBundleExtra("catchupOptions"));

        return new PlaybackRequest(playlistId, channelId, dbUrl, url, category,
                favorites, title, number, position, tvgId, tvgName, tvgTimeShift, logo, userAgent,
                httpRefererAgent, parentalControl, codecs, source, catchupOptions);
    }

    public Intent writeToIntent(Intent intent) {
        // Uses the same keys fromIntent reads, so a request survives the round trip through an
        // Intent.
        intent.putExtra("playlistId", playlistId)
                .putExtra("channelId", channelId)
                .putExtra("dbUrl", dbUrl)
                .putExtra("url", url)
                .putExtra("category", category)
                .putExtra("favorites", favorites)
                .putExtra("title", title)
                .putExtra("number", number)
                .putExtra("position", position)
                .putExtra("tvgId", tvgId)
                .putExtra("tvgName", tvgName)
                .putExtra("tvgTimeShift", tvgTimeShift)
                .putExtra("logo", logo)
                .putExtra("userAgent", userAgent)
                .putExtra("httpRefererAgent", httpReferer)
                .putExtra("parentalControl", parentalControl);

        // The local Bundle below shadows the videoOptions field, so the field is first saved in
        // options; it must be non-null here.
        VideoOptions options = videoOptions;
        Bundle videoOptions = new Bundle();
        videoOptions.putInt("codec", options.codec.code);
        videoOptions.putInt("chromecast_codec", options.chromecastCodec.code);
        videoOptions.putInt("aspect_ratio", options.aspectRatio.code);
        videoOptions.putInt("scale", options.scale);
        videoOptions.putInt("audio_track", options.audioTrack);
        videoOptions.putInt("subtitles_track", options.subtitlesTrack);

        intent.putExtra("videoOptions", videoOptions);
        // Player settings are written only when present.
        if (playerOptions != null) {
            CatchupHelper.writeSettingsToIntent(intent, playerOptions);
        }

        Bundle catchupBundle = null;
        CatchupParams catchupOptions = this.catchupOptions;
        if (catchupOptions != null) {
            catchupBundle = new Bundle();
            catchupBundle.putInt("catchupType", catchupOptions.type.code);
            catchupBundle.putInt("catchupDays", catchupOptions.days);
            catchupBundle.putString("catchupPlaylistUrl", catchupOptions.playlistUrl);
            catchupBundle.putString("catchupTemplate", catchupOptions.template);
            catchupBundle.putLong("catchupNow", catchupOptions.now);
            catchupBundle.putLong("catchupStart", catchupOptions.start);
            catchupBundle.putLong("catchupPosition", catchupOptions.position);
            catchupBundle.putLong("catchupEnd", catchupOptions.end);
        }

        // A null bundle is still put when there is no catchup, so a reused intent loses any older
        // catchupOptions extra.
        intent.putExtra("catchupOptions", catchupBundle);
        return intent;
    }

    @Override
    public String toString() {
        Intent intent = new Intent();
        writeToIntent(intent);
        return intent.toString();
    }

    @NonNull
    public PlaybackRequest withCatchup(CatchupParams options) {
        // Every other field is shared by reference, including the mutable videoOptions, so
        // changing a VideoOptions field through the copy also affects the original.
        return new PlaybackRequest(playlistId, channelId, dbUrl, url, category,
                favorites, title, number, position, tvgId, tvgName, tvgTimeShift, logo, userAgent,
                httpReferer, parentalControl, videoOptions, playerOptions, options);
    }

    @Override
    public String getTvgName() {
        return tvgName;
    }

    @Override
    public String getTvgId() {
        return tvgId;
    }

    @Override
    public int getTvgShift() {
        return tvgTimeShift;
    }

    @Override
    public String getName() {
        return title;
    }

    public boolean hasCatchup() {
        CatchupParams params = catchupOptions;
        // Null or live catchup params mean plain live playback.
        return params != null && !params.isLive();
    }

    /**
     * Live playback returns the plain url; otherwise the url is built for the catchup type. Times
     * are milliseconds and go out as whole seconds. The chromecast flag only matters for
     * FLUSSONIC.
     */
    public String buildCatchupUrl(boolean chromecast) {
        String url;
        if (hasCatchup()) {
            CatchupParams catchup = catchupOptions;

            String prefix;
            String postfix;
            // Playback starts from catchup.position, not catchup.start.
            long start = catchup.position;
            long end = catchup.end;
            // now is read once, so ${now} and ${timestamp} get the same value.
            long now = System.currentTimeMillis();
            switch (catchup.type) {
                // The template is appended as a query, after & if the url already has one; e.g. a
                // position of 1700000000123 ms gives ${start}=1700000000.
                case APPEND: {
                    prefix = this.url.contains("?") ?
                            "&" : "?";

                    // Placeholders are replaced literally; any that are absent from the template
                    // are simply skipped.
                    String template = catchup.template
                            .replace("${start}",
                                    String.valueOf(start / 1000))
                            .replace("${end}",
                                    String.valueOf(end / 1000));

                    postfix = template
                            .replace("${now}",
                                    String.valueOf(now / 1000))
                            .replace("${timestamp}",
                                    String.valueOf(now / 1000));

                    url = this.url + prefix + postfix;
                    break;
                }
                case XTREAM_CODES: {

                    String stream = DATE_FORMAT.format(new Date(start));
                    Uri playlistUri = Uri.parse(catchup.playlistUrl);
                    // The stream URL needs at least one path segment; with none, get(-1) throws.
                    List<String> segments = Uri.parse(this.url).getPathSegments();
                    String streamName = segments.get(segments.size() - 1);

                    // Add trailing slash to authority if required
                    String host = playlistUri.getAuthority();
                    if (host != null && !host.endsWith("/")) {
                        host += "/";
                    }

                    String username = playlistUri.getQueryParameter("username");
                    String password = playlistUri.getQueryParameter("password");

                    // Duration is in whole minutes, rounded and at least 1: a 90 s window gives
                    // round(1.5) = 2, and a 20 s window gives 0, which is raised to 1.
                    long duration = Math.round(((double) end - start) / 1000 / 60);
                    duration = Math.max(duration, 1);

                    url = String.format("%s://%sstreaming/timeshift.php?" +
                            "username=%s&password=%s&stream=%s&start=%s&duration=%d",
                            playlistUri.getScheme(),
                            host,
                            username,
                            password,
                            streamName,
                            stream,
                            duration
                    );

                    break;
                }
                case FLUSSONIC: {
                    // When expired, a fixed-length index replaces /video.m3u8: start 1000000 ms
                    // and end 1060000 ms give /index-1000-60.m3u8. Otherwise HARDWARE and AUTO get
                    // an open-ended index-<start>-now.m3u8, and any other codec, null included,
                    // gets timeshift_abs-<start>.ts. A URL without /video.m3u8 comes back
                    // unchanged.
                    long time = start / 1000;
                    if (catchup.isFlussonicExpired()) {
                        url = this.url.replace("/video.m3u8",
                                "/index-" + time + '-' + Math.max((end - start) / 1000, 1) + ".m3u8");
                    } else {
                        VideoOptions.Codec codec;
                        if (chromecast)
                            codec = videoOptions.chromecastCodec;
                        else
                            codec = videoOptions.codec;

                        if (codec == Codec.HARDWARE || codec == Codec.AUTO)
                            url = this.url.replace("/video.m3u8",
                                    "/index-" + time
                                            + '-' + "now" + ".m3u8");
                        else
                            url = this.url.replace("/video.m3u8",
                                    "/timeshift_abs-" + time + ".ts");
                    }

                    break;
                }
                case DEFAULT:
                case SHIFT: {
                    prefix = this.url.contains("?") ?
                            "&" : "?";

                    url = "utc=${start}&lutc=${now}"
                            .replace("${start}", String.valueOf(start / 1000))
                            .replace("${now}", String.valueOf(now / 1000));

                    url = this.url + prefix + url;
                    break;
                }
                case FLUSSONIC_TS: {
                    long time = start / 1000;
                    // Only a "/mpegts" segment is replaced; a URL without one comes back
                    // unchanged.
                    url = this.url
                            .replace("/mpegts",
                                    "/timeshift_abs-" + time + ".ts");
                    break;
                }
                // The remaining type, AUTODETECT, is rejected.
                default:
                    throw new IllegalStateException("Unsupported catchup type " + catchup.type);
            }
        } else {
            url = this.url;
        }
        return url;
    }

}
