/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.RemoteMediaClient (obfuscated here as
 * a.b.a.b.c.g.q.d_2), written for running the app under Robolectric. The real-named
 * RemoteMediaClient extends it; the stand-in receiver's player lives here.
 */
package a.b.a.b.c.g.q;

import a.b.a.b.c.g.m;
import a.b.a.b.d.i.g;
import a.b.a.b.d.i.j;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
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
public abstract class d_2 {

    /**
     * CommonStatusCodes.API_NOT_CONNECTED
     */
    private static final int API_NOT_CONNECTED = 17;
    /**
     * RemoteMediaClient.STATUS_FAILED
     */
    private static final int STATUS_FAILED = 2100;

    private final m session;
    private final b_2 mediaQueue = new b_2();
    private final List<a_2> callbacks = new ArrayList<>();
    private final Map<e_2, Long> progressListeners = new LinkedHashMap<>();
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
            if (!y()) {
                return;
            }
            if (mediaInfo != null) {
                final long streamPosition = streamPosition();
                for (e_2 listener : new ArrayList<>(progressListeners.keySet())) {
                    listener.a(streamPosition, mediaInfo.e);
                }
            }
            if (!progressListeners.isEmpty()) {
                handler.postDelayed(this, Collections.min(progressListeners.values()));
            }
        }
    };

    protected d_2(m session) {
        this.session = session;
    }

    /**
     * registerCallback
     */
    public void a(a_2 callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * unregisterCallback
     */
    public void b(a_2 callback) {
        callbacks.remove(callback);
    }

    /**
     * addProgressListener: told the position and duration every periodInMs while media is loaded.
     */
    public void a(e_2 listener, long periodInMs) {
        progressListeners.put(listener, periodInMs);
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, Collections.min(progressListeners.values()));
    }

    /**
     * removeProgressListener
     */
    public void a(e_2 listener) {
        progressListeners.remove(listener);
        if (progressListeners.isEmpty()) {
            handler.removeCallbacks(progressTask);
        }
    }

    /**
     * seek
     */
    public void a(long position) {
        if (hasMedia()) {
            this.position = position;
            positionTime = SystemClock.elapsedRealtime();
            update(false);
        }
    }

    /**
     * setActiveMediaTracks: the stand-in receiver finds no tracks, so it only reports a new status.
     */
    public void a(long[] trackIds) {
        if (hasMedia()) {
            update(false);
        }
    }

    /**
     * getIdleReason
     */
    public int e() {
        return idleReason;
    }

    /**
     * getMediaInfo: null while nothing is loaded.
     */
    public MediaInfo g() {
        return mediaInfo;
    }

    /**
     * getMediaQueue
     */
    public b_2 h() {
        return mediaQueue;
    }

    /**
     * getMediaStatus: null until the receiver reported one.
     */
    public MediaStatus i() {
        return mediaStatus;
    }

    /**
     * getPlayerState
     */
    public int j() {
        return playerState;
    }

    public int getPlayerState() {
        return j();
    }

    /**
     * isBuffering
     */
    public boolean m() {
        return playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * isLoadingNextItem
     */
    public boolean o() {
        return playerState == MediaStatus.PLAYER_STATE_LOADING;
    }

    /**
     * pause
     */
    public void s() {
        if (hasMedia() && playerState != MediaStatus.PLAYER_STATE_IDLE) {
            moveTo(MediaStatus.PLAYER_STATE_PAUSED);
        }
    }

    /**
     * play
     */
    public void t() {
        if (hasMedia() && playerState != MediaStatus.PLAYER_STATE_IDLE) {
            moveTo(MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    /**
     * Whether the media channel is attached: while the session is connected.
     */
    public boolean y() {
        return session.b();
    }

    /**
     * Sends a request to the receiver.
     */
    public static void a(Request request) {
        request.send();
    }

    /**
     * A result that has already failed with the status code.
     */
    public static g a(int statusCode, JSONObject customData) {
        final Request failed = new Request(null) {
            @Override
            protected void execute() {
            }
        };
        failed.finish(statusCode);
        return failed;
    }

    /**
     * Loads the item; the request's result follows the receiver's attempt to open the stream.
     */
    void load(MediaLoadRequestData loadRequestData, final Request request) {
        mediaInfo = loadRequestData.getMediaInfo();
        // The stand-in receiver does not demux the stream, so it finds no tracks in it.
        if (mediaInfo.f == null) {
            mediaInfo.f = new ArrayList<>();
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
        final String url = mediaInfo.a_5;
        // The receiver fetches the stream: it starts once the first bytes came, and goes idle when
        // the stream ends (FINISHED) or can't be read (ERROR).
        new Thread(new Runnable() {
            @Override
            public void run() {
                int reason = MediaStatus.IDLE_REASON_FINISHED;
                try (InputStream in = new URL(url).openStream()) {
                    final byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer), n = 0; count >= 0 && currentItem == loaded && y(); count = in.read(buffer)) {
                        if (n++ == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.finish(0);
                                    // Nothing to start when the item was replaced, stopped or paused meanwhile.
                                    if (currentItem == loaded && playerState == MediaStatus.PLAYER_STATE_BUFFERING && y()) {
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
                        if (currentItem == loaded && y()) {
                            idle(idleReason);
                        }
                    }
                });
            }
        }, "CastReceiver").start();
    }

    void stop() {
        idle(MediaStatus.IDLE_REASON_CANCELED);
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

    private boolean hasMedia() {
        return y() && mediaInfo != null;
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
        for (a_2 callback : new ArrayList<>(callbacks)) {
            callback.b();
        }
        if (mediaChanged) {
            for (a_2 callback : new ArrayList<>(callbacks)) {
                callback.a();
            }
        }
    }

    /**
     * RemoteMediaClient.Callback
     */
    public abstract static class a_2 {

        /**
         * onMetadataUpdated
         */
        public void a() {
        }

        /**
         * onStatusUpdated
         */
        public void b() {
        }
    }

    /**
     * RemoteMediaClient.MediaChannelResult
     */
    public interface c_2 extends j {

        /**
         * getStatus
         */
        Status f();
    }

    /**
     * RemoteMediaClient.ProgressListener
     */
    public interface e_2 {

        /**
         * onProgressUpdated
         */
        void a(long progressMs, long durationMs);
    }

    /**
     * A request to the receiver; the SDK's internal requests o, p and l extend it. The receiver
     * handles it at once, so its result is there when send returns, unless answersAtOnce says not.
     */
    public abstract static class Request extends g {

        protected final d_2 client;

        protected Request(d_2 client) {
            this.client = client;
        }

        protected abstract void execute();

        /**
         * Whether the result is there as soon as execute returns; a load's comes later.
         */
        protected boolean answersAtOnce() {
            return true;
        }

        /**
         * Fails with API_NOT_CONNECTED while the client is not attached.
         */
        void send() {
            if (client != null && client.y()) {
                execute();
                if (answersAtOnce()) {
                    finish(0);
                }
            } else {
                finish(API_NOT_CONNECTED);
            }
        }

        void finish(int statusCode) {
            setResult(createResult(new Status(statusCode)));
        }

        @Override
        protected j createResult(final Status status) {
            return new c_2() {
                @Override
                public Status f() {
                    return status;
                }
            };
        }
    }
}
