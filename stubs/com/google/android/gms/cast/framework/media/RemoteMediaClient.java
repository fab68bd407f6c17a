/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.RemoteMediaClient, written for running the app under
 * Robolectric. The stand-in receiver's player lives here.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controls the media on the session's device: load, play, pause, stop, seek and tracks, each
 * reported to the callbacks as a new MediaStatus. Usable while its session is connected.
 */
public class RemoteMediaClient {

    /**
     * CommonStatusCodes.API_NOT_CONNECTED
     */
    private static final int API_NOT_CONNECTED = 17;
    /**
     * RemoteMediaClient.STATUS_FAILED
     */
    private static final int STATUS_FAILED = 2100;

    private final CastSession session;
    private final MediaQueue mediaQueue = new MediaQueue();
    private final List<Callback> callbacks = new ArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private volatile MediaQueueItem currentItem;
    private int lastItemId;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /**
     * The stream position in ms at positionTime (elapsedRealtime); it advances while playing.
     */
    private long position;
    private long positionTime;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (!isMediaChannelAttached()) {
                return;
            }
            if (mediaInfo != null) {
                final long streamPosition = streamPosition();
                for (ProgressListener listener : new ArrayList<>(progressListeners.keySet())) {
                    listener.onProgressUpdated(streamPosition, mediaInfo.getStreamDuration());
                }
            }
            if (!progressListeners.isEmpty()) {
                handler.postDelayed(this, Collections.min(progressListeners.values()));
            }
        }
    };

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * The listener is told the position and duration every periodInMs while media is loaded.
     */
    public boolean addProgressListener(ProgressListener listener, long periodInMs) {
        progressListeners.put(listener, periodInMs);
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, Collections.min(progressListeners.values()));
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
        if (progressListeners.isEmpty()) {
            handler.removeCallbacks(progressTask);
        }
    }

    public PendingResult<MediaChannelResult> seek(final long position) {
        return send(new Request() {
            @Override
            protected void execute() {
                if (mediaInfo != null) {
                    RemoteMediaClient.this.position = position;
                    positionTime = SystemClock.elapsedRealtime();
                    update(false);
                }
            }
        });
    }

    /**
     * The stand-in receiver finds no tracks, so it only reports a new status.
     */
    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        return send(new Request() {
            @Override
            protected void execute() {
                if (mediaInfo != null) {
                    update(false);
                }
            }
        });
    }

    public int getIdleReason() {
        return idleReason;
    }

    /**
     * Null while nothing is loaded.
     */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaQueue getMediaQueue() {
        return mediaQueue;
    }

    /**
     * Null until the receiver reported one.
     */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isBuffering() {
        return playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isLoadingNextItem() {
        return playerState == MediaStatus.PLAYER_STATE_LOADING;
    }

    public PendingResult<MediaChannelResult> pause() {
        return send(new Request() {
            @Override
            protected void execute() {
                if (mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE) {
                    moveTo(MediaStatus.PLAYER_STATE_PAUSED);
                }
            }
        });
    }

    public PendingResult<MediaChannelResult> play() {
        return send(new Request() {
            @Override
            protected void execute() {
                if (mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE) {
                    moveTo(MediaStatus.PLAYER_STATE_PLAYING);
                }
            }
        });
    }

    /**
     * Stops the receiver's playback.
     */
    public PendingResult<MediaChannelResult> stop() {
        return send(new Request() {
            @Override
            protected void execute() {
                idle(MediaStatus.IDLE_REASON_CANCELED);
            }
        });
    }

    /**
     * The stand-in receiver plays single items, so it has no repeat mode to set. It handles
     * requests in order, so the result also says that the requests sent before it are done.
     */
    public PendingResult<MediaChannelResult> queueSetRepeatMode(int repeatMode, JSONObject customData) {
        return send(new Request() {
            @Override
            protected void execute() {
            }
        });
    }

    /**
     * Loads the item; the request's result follows the receiver's attempt to open the stream.
     */
    public PendingResult<MediaChannelResult> load(final MediaLoadRequestData loadRequestData) {
        return send(new Request() {
            @Override
            protected void execute() {
                startLoad(loadRequestData, this);
            }

            @Override
            protected boolean answersAtOnce() {
                return false;
            }
        });
    }

    private void startLoad(MediaLoadRequestData loadRequestData, final Request request) {
        mediaInfo = loadRequestData.getMediaInfo();
        // The stand-in receiver does not demux the stream, so it finds no tracks in it.
        if (mediaInfo.getMediaTracks() == null) {
            mediaInfo.setMediaTracks(new ArrayList<>());
        }
        position = Math.max(loadRequestData.getCurrentTime(), 0);
        positionTime = SystemClock.elapsedRealtime();
        // The receiver first reports the new item buffering, then, on its next status, playing
        // (or paused without autoplay), as a device does once the stream has come.
        final int startState = Boolean.FALSE.equals(loadRequestData.getAutoplay())
                ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
        playerState = MediaStatus.PLAYER_STATE_BUFFERING;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        final MediaQueueItem loaded = currentItem = new MediaQueueItem(++lastItemId);
        update(true);
        mediaQueue.itemsReloaded();
        final String url = mediaInfo.getContentId();
        // The receiver fetches the stream: it starts once the first bytes came, and goes idle when
        // the stream ends (FINISHED) or can't be read (ERROR).
        new Thread(new Runnable() {
            @Override
            public void run() {
                int reason = MediaStatus.IDLE_REASON_FINISHED;
                try (InputStream in = new URL(url).openStream()) {
                    final byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer), n = 0; count >= 0 && currentItem == loaded && isMediaChannelAttached(); count = in.read(buffer)) {
                        if (n++ == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.finish(0);
                                    // Nothing to start when the item was replaced, stopped or paused meanwhile.
                                    if (currentItem == loaded && playerState == MediaStatus.PLAYER_STATE_BUFFERING && isMediaChannelAttached()) {
                                        moveTo(startState);
                                    }
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    reason = MediaStatus.IDLE_REASON_ERROR;
                }
                final int idleReason = reason;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fails the load only when no bytes came; once they came it has succeeded.
                        request.finish(idleReason == MediaStatus.IDLE_REASON_ERROR ? STATUS_FAILED : 0);
                        if (currentItem == loaded && isMediaChannelAttached()) {
                            idle(idleReason);
                        }
                    }
                });
            }
        }, "CastReceiver").start();
    }

    /**
     * Whether the media channel is attached: while the session is connected. Requests sent while
     * it is not fail with API_NOT_CONNECTED. The SDK keeps this check internal and has no public
     * name for it.
     */
    public boolean isMediaChannelAttached() {
        return session.isConnected();
    }

    private void idle(int reason) {
        if (mediaInfo != null) {
            mediaInfo = null;
            currentItem = null;
            position = 0;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = reason;
            update(true);
        }
    }

    private long streamPosition() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING
                ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    private void moveTo(int newState) {
        position = streamPosition();
        positionTime = SystemClock.elapsedRealtime();
        playerState = newState;
        update(false);
    }

    /**
     * Reports the new status to the callbacks, and the new media item when it changed. Copies
     * are walked, so callbacks may unregister themselves.
     */
    private void update(boolean mediaChanged) {
        mediaStatus = new MediaStatus(playerState, currentItem);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
        }
        if (mediaChanged) {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onMetadataUpdated();
            }
        }
    }

    /**
     * Must be called from the main thread. The receiver handles a request at once, so its result
     * is there when send returns, unless answersAtOnce says not; while the media channel is not
     * attached it fails with API_NOT_CONNECTED.
     */
    private PendingResult<MediaChannelResult> send(Request request) {
        MediaQueue.checkMainThread();
        if (isMediaChannelAttached()) {
            request.execute();
            if (request.answersAtOnce()) {
                request.finish(0);
            }
        } else {
            request.finish(API_NOT_CONNECTED);
        }
        return request;
    }

    public abstract static class Callback {

        public void onMetadataUpdated() {
        }

        public void onStatusUpdated() {
        }
    }

    public interface MediaChannelResult extends Result {
    }

    public interface ProgressListener {

        void onProgressUpdated(long progressMs, long durationMs);
    }

    /**
     * A request to the receiver.
     */
    private abstract static class Request extends PendingResult<MediaChannelResult> {

        protected abstract void execute();

        /**
         * Whether the result is there as soon as execute returns; a load's comes later.
         */
        protected boolean answersAtOnce() {
            return true;
        }

        void finish(int statusCode) {
            setResult(createFailedResult(new Status(statusCode)));
        }

        @Override
        protected MediaChannelResult createFailedResult(final Status status) {
            return new MediaChannelResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }
    }
}
