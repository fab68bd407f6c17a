/*
 * Starts playback of a PlayCommand on a connected Chromecast receiver and reports how the load
 * went. loadMedia looks up the current cast session and remote client, applies catch-up to the
 * item, builds cast metadata and a MediaInfo whose content type is guessed from the URI, and sends
 * a load request. Two callbacks follow the load. A one-shot CastPlaybackListener forwards opening
 * events to a PlayerStateHolder on the first status update. MediaLoadCallback reports success or
 * failure to a CastEventListener. castIfConnected is a separate entry point that hands the item to
 * the internal player while a cast connection is up.
 */
package app.cast.player;

import app.core.factory.Utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import app.catchup.CatchupHelper;
import app.core.image.IconResolver;
import app.core.playback.PlaybackPosition;
import app.player.intent.PlayerRegistry;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerStateHolder;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class CastLauncher {

    /**
     * Extension-to-content-type table used by loadMedia. Insertion order matters because the
     * lookup takes the first key found anywhere in the URI, so shorter keys listed earlier win.
     * For example, "a.jpeg" matches ".jpe" before ".jpeg", and both give image/jpeg. The map is
     * public and its contents can be changed, so entries added elsewhere change the lookup.
     */
    public static final Map<String, String> mimeTypes = new LinkedHashMap<>();

    static {
        mimeTypes.put(".htm", "text/html");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".xml", "text/xml");
        mimeTypes.put(".dtd", "text/dtd");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".jpe", "image/jpeg");
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".pct", "image/x-pict");
        mimeTypes.put(".mpjpeg", "multipart/x-mixed-replace; boundary=7b3cc56e5f51db803f790dad720ed50a");
        mimeTypes.put(".avi", "video/avi");
        mimeTypes.put(".asf", "video/x-ms-asf");
        mimeTypes.put(".m1a", "audio/mpeg");
        mimeTypes.put(".m2a", "audio/mpeg");
        mimeTypes.put(".m1v", "video/mpeg");
        mimeTypes.put(".m2v", "video/mpeg");
        mimeTypes.put(".mp2", "audio/mpeg");
        mimeTypes.put(".mp3", "audio/mpeg");
        mimeTypes.put(".mpa", "audio/mpeg");
        mimeTypes.put(".mpg", "video/mpeg");
        mimeTypes.put(".mpeg", "video/mpeg");
        mimeTypes.put(".mpe", "video/mpeg");
        mimeTypes.put(".mov", "video/quicktime");
        mimeTypes.put(".moov", "video/quicktime");
        mimeTypes.put(".oga", "audio/ogg");
        mimeTypes.put(".ogg", "application/ogg");
        mimeTypes.put(".ogm", "application/ogg");
        mimeTypes.put(".ogv", "video/ogg");
        mimeTypes.put(".ogx", "application/ogg");
        mimeTypes.put(".opus", "audio/ogg; codecs=opus");
        mimeTypes.put(".spx", "audio/ogg");
        mimeTypes.put(".wav", "audio/wav");
        mimeTypes.put(".wma", "audio/x-ms-wma");
        mimeTypes.put(".wmv", "video/x-ms-wmv");
        mimeTypes.put(".webm", "video/webm");
    }

    /**
     * Listener that ignores both outcomes, for callers of loadMedia that do not need load results.
     */
    public static CastEventListener noOpListener = new CastEventListener() {
        @Override
        public void onMediaLoaded(PlayCommand mediaItem, RemoteMediaClient remoteClient) {
            
        }

        @Override
        public void onMediaLoadFailed(PlayCommand mediaItem, CastDevice castDevice) {

        }
    };

    /**
     * Reads the service's castConnected flag. When it is set, launches the internal player with
     * the item and returns true. Otherwise it does nothing, returns false and leaves playback to
     * the caller.
     */
    public static boolean castIfConnected(final Activity activity,
                                          final PlayCommand mediaItem) {

        final ChromecastService service = ChromecastService.getInstance(activity);

        boolean connected = service.castConnected;

        if (connected) {
            PlayerRegistry.launchInternalPlayer(activity, mediaItem);
            return true;
        }

        return false;
    }

    /**
     * Each early return (null item, no cast session, no remote client) leaves nothing registered
     * and calls neither listener. After the catch-up step only localMediaItem is used, so its URI,
     * request and start position, not the caller's item, decide what is loaded.
     */
    public static void loadMedia(final Context context,
                                 final PlayCommand mediaItem,
                                 final PlaybackPosition position,
                                 final CastEventListener listener,
                                 final PlayerStateHolder eventSink) {

        if (mediaItem == null) {
            return;
        }

        final ChromecastService service = ChromecastService.getInstance(context);
        final CastSession castSession = service.getCastSession();
        if (castSession == null) {
            return;
        }

        final RemoteMediaClient remoteClient = castSession.getRemoteMediaClient();
        if (remoteClient == null) {
            Log.w("a", "start(): null RemoteMediaClient");
            return;
        }

        PlayCommand localMediaItem = mediaItem;
        // Catch-up is applied against the given position before any field is read, because the
        // URI, request and start position below all come from the returned command.
        localMediaItem = CatchupHelper.applyCatchup(localMediaItem, position, true);

        final CastDevice castDevice = castSession.getCastDevice();
        final MediaMetadata metadata = new MediaMetadata(0);
        PlaybackRequest request = localMediaItem.request;
        // The title comes from the request. The logo, when present, is resolved to an icon URL
        // (called with argument 480) and added as the only image.
        final String title = Utils.getChannelTitle(context, request);
        metadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
        try {
            // Never runs: getIconUrl throws URISyntaxException unchecked, and the catch needs it.
            if (false)
                throw new URISyntaxException("", "");
            final String logoUrl = request.logo;
            if (logoUrl != null) {
                final String url =
                        IconResolver.getInstance(context).getIconUrl(logoUrl, 480);

                // The icon URL is parsed as it is, so its escapes stay intact.
                metadata.addImage(new WebImage(Uri.parse(url), 0, 0));
            }

        } catch (URISyntaxException e) {
            Log.e("a", "Error retrieve icon", e);
        }

        // The whole URI string feeds both the MediaInfo content id and the content-type lookup.
        final String uri = localMediaItem.uri.toString();
        final MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(uri);

        mediaInfoBuilder.setStreamType(2);
        String contentType = "application/octet-stream";
        for (Map.Entry<String, String> entry : mimeTypes.entrySet()) {
            if (uri.contains(entry.getKey())) {
                contentType = entry.getValue();
                break;
            }
        }

        mediaInfoBuilder.setContentType(contentType);
        mediaInfoBuilder.setMetadata(metadata);

        mediaInfoBuilder.setCustomData(ChromecastService.createCustomData(localMediaItem));
        final MediaInfo mediaInfo = mediaInfoBuilder.build();

        final long startPosition;

        if (localMediaItem.startPosition != -1L) {
            startPosition = localMediaItem.startPosition;

        } else {
            startPosition = -1;
        }

        // Autoplay is off only when a position is given and its paused flag is TRUE. A null
        // position or a null or false flag starts playing; for example, paused=null gives
        // autoPlay=true.
        final boolean autoPlay = position == null || !Boolean.TRUE.equals(position.paused);

        // The state is read before the load, so the listener compares the new item with the
        // channel held in this snapshot.
        final ChromecastService.PlaybackState playbackState =
                ChromecastService.getInstance(context).resolvePlaybackState(null);

        // The listener unregisters itself on its first callback, or is unregistered below when
        // no load is sent.
        final CastPlaybackListener playbackListener = new CastPlaybackListener(localMediaItem,
                playbackState,
                eventSink,
                remoteClient);
        // Registered before load() is called, so it is in place before the load request goes out.
        remoteClient.registerCallback(playbackListener);

        final MediaLoadRequestData loadRequestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(autoPlay)
                .setCurrentTime(startPosition)
                .setPlaybackRate(1.0)
                .build();

        // Bundles the caller's listener with the catch-up command, the client and the device, so
        // the result is reported against the item actually loaded.
        final ResultCallback<RemoteMediaClient.MediaChannelResult> loadListener = new MediaLoadCallback(listener, localMediaItem, remoteClient, castDevice);

        // send the load request, or fall back to a result with status code 17
        final PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult =
                remoteClient.load(loadRequestData);
        if (!remoteClient.isMediaChannelAttached()) {
            // No load is sent, so no status update belongs to this load.
            remoteClient.unregisterCallback(playbackListener);
        }
        // Attached in both cases, so the callback also sees the status-17 fallback result.
        pendingResult.setResultCallback(loadListener);
    }

    /**
     * One-shot callback: on the first status update after registration it forwards opening events
     * and then removes itself from the client.
     */
    public static class CastPlaybackListener extends RemoteMediaClient.Callback {
        public final PlayCommand mediaItem;
        public final ChromecastService.PlaybackState castConnection;
        public final PlayerStateHolder playerEvents;
        public final RemoteMediaClient remoteClient;

        public CastPlaybackListener(PlayCommand mediaItem,
                                    ChromecastService.PlaybackState castConnection,
                                    PlayerStateHolder playerEvents,
                                    RemoteMediaClient remoteClient) {
            this.mediaItem = mediaItem;
            this.castConnection = castConnection;
            this.playerEvents = playerEvents;
            this.remoteClient = remoteClient;
        }

        @Override
        public void onStatusUpdated() {
            // MediaChanged is sent only when the loaded item differs from the channel in the
            // captured playback state. Opening, SeekableChanged and LengthChanged follow every
            // time, in that order.
            if (!mediaItem.isSameAs(castConnection.channel)) {
                playerEvents.forwardEvent(PlayerEvent.MediaChanged);
            }
            playerEvents.forwardEvent(PlayerEvent.Opening);
            playerEvents.forwardEvent(PlayerEvent.SeekableChanged);
            playerEvents.forwardEvent(PlayerEvent.LengthChanged);
            // Unregistering here keeps later status updates from repeating these opening events.
            remoteClient.unregisterCallback(this);
        }
    }

    /**
     * Turns the load result into one CastEventListener call, or none.
     */
    public static class MediaLoadCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {

        public final CastEventListener listener;
        public final PlayCommand mediaItem;
        public final RemoteMediaClient remoteClient;
        public final CastDevice castDevice;

        public MediaLoadCallback(CastEventListener listener,
                                 PlayCommand mediaItem,
                                 RemoteMediaClient remoteClient,
                                 CastDevice castDevice) {
            this.listener = listener;
            this.mediaItem = mediaItem;
            this.remoteClient = remoteClient;
            this.castDevice = castDevice;
        }

        @Override
        public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {

            Status status = result.getStatus();
            // Results with status code 2103 are dropped without calling the listener. Any other
            // code goes to onMediaLoaded when the status is a success and to onMediaLoadFailed
            // otherwise.
            if (status.getStatusCode() != 2103) {
                if (status.isSuccess()) {
                    listener.onMediaLoaded(mediaItem, remoteClient);
                } else {
                    listener.onMediaLoadFailed(mediaItem, castDevice);
                }
            }
        }
    }

    /**
     * Receives load outcomes: onMediaLoaded gets the client for further control, and
     * onMediaLoadFailed gets the device the load was aimed at.
     */
    public interface CastEventListener {
        void onMediaLoaded(PlayCommand mediaItem, RemoteMediaClient remoteClient);

        void onMediaLoadFailed(PlayCommand mediaItem, CastDevice castDevice);
    }
}
