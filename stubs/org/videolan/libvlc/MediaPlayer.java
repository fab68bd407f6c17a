/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;


import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

/**
 * Plays a Media without decoding it: play() opens the location (http(s) or file) on a worker
 * thread, reads its first bytes and then keeps reading it while playing; the end of the data is
 * EndReached, a location that can't be read is EncounteredError. The play time runs on the clock
 * while playing. Events reach the EventListener on the main thread. The one video track it reports
 * has the size of the surface it draws on (the video view, else the window size). With a renderer
 * set, what plays is also loaded on that device (the Cast stand-in's), as VLC casts to a receiver.
 */
public class MediaPlayer {

    public static class Event extends VLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        /** Track type, vout count, length or time, after the event type. */
        private final long arg;

        Event(int type, long arg) {
            super(type);
            this.arg = arg;
        }

        public int getEsChangedType() {
            return (int) arg;
        }

        public int getVoutCount() {
            return (int) arg;
        }

        public long getLengthChanged() {
            return arg;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private enum State { IDLE, OPENING, PLAYING, PAUSED, ENDED, ERROR }

    /** How often TimeChanged is reported while playing, in ms. */
    private static final long TIME_STEP = 250;

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private volatile EventListener eventListener;
    private Media media;
    private State state = State.IDLE;
    /** Raised on every open, stop and release: a worker of an older session drops its results. */
    private int session;
    /** What stop() closes to end the worker's read. */
    private Closeable source;
    private long timeBase;
    private long playStart;
    private long length = -1;
    private int volume = 100;
    private int audioTrack = -1;
    private RendererItem renderer;
    /** The media client of the Cast device the current media was loaded on, if any. */
    private RemoteMediaClient castClient;
    /** What was loaded there. */
    private MediaInfo castMedia;
    private boolean released;

    private final Runnable timeTick = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaPlayer.this) {
                if (state != State.PLAYING || released) {
                    return;
                }
            }
            deliver(new Event(Event.TimeChanged, getTime()));
            handler.postDelayed(this, TIME_STEP);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * Stops what plays without a Stopped event and holds the new media (MediaChanged).
     */
    public synchronized void setMedia(Media media) {
        if (released || media == this.media) {
            return;
        }
        end(State.IDLE);
        timeBase = 0;
        length = -1;
        if (this.media != null) {
            this.media.release();
        }
        this.media = media;
        if (media != null) {
            media.retain();
            post(Event.MediaChanged, 0);
        }
    }

    /**
     * Adds a reference to the media; the caller releases it.
     */
    public synchronized Media getMedia() {
        if (media != null) {
            media.retain();
        }
        return media;
    }

    public synchronized boolean hasMedia() {
        return media != null;
    }

    public synchronized void play() {
        if (released || media == null) {
            return;
        }
        switch (state) {
            case PLAYING:
            case OPENING:
                return;
            case PAUSED:
                state = State.PLAYING;
                playStart = SystemClock.uptimeMillis();
                notifyAll();
                post(Event.Playing, 0);
                startTimeTicks();
                return;
            default:
                state = State.OPENING;
                timeBase = 0;
                post(Event.Opening, 0);
                final int opened = ++session;
                final Media played = media;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(opened, played);
                    }
                }, "MediaPlayer-" + played.getUri()).start();
        }
    }

    public synchronized void pause() {
        if (state != State.PLAYING) {
            return;
        }
        timeBase = getTime();
        state = State.PAUSED;
        post(Event.Paused, 0);
    }

    public synchronized void stop() {
        if (released || state == State.IDLE) {
            return;
        }
        end(State.IDLE);
        timeBase = 0;
        post(Event.Stopped, 0);
    }

    public synchronized boolean isPlaying() {
        return state == State.PLAYING;
    }

    public synchronized long getTime() {
        return state == State.PLAYING ? timeBase + SystemClock.uptimeMillis() - playStart : timeBase;
    }

    public synchronized void setTime(long time) {
        timeBase = time;
        playStart = SystemClock.uptimeMillis();
    }

    /**
     * The stand-in can't tell a duration from the bytes: 0 once opened (like a live stream), -1
     * before.
     */
    public synchronized long getLength() {
        return length;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized void setVolume(int volume) {
        this.volume = volume;
    }

    public void setAspectRatio(String aspectRatio) {
        // The stand-in renders nothing, so there is nothing to shape.
    }

    public void setScale(float scale) {
        // The stand-in renders nothing, so there is nothing to scale.
    }

    /**
     * No audio or subtitle track is decoded, so the lists are empty; the chosen audio id is kept.
     */
    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public synchronized void setAudioTrack(int id) {
        audioTrack = id;
    }

    public TrackDescription[] getSpuTracks() {
        return new TrackDescription[0];
    }

    public void setSpuTrack(int id) {
        // The stand-in renders nothing, so no subtitles are shown.
    }

    public void setVideoTrackEnabled(boolean enabled) {
        // The stand-in renders nothing, so there is no video to turn on or off.
    }

    public synchronized void setRenderer(RendererItem item) {
        renderer = item;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    /**
     * Ends playback without events and lets go of the media.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        end(State.IDLE);
        released = true;
        eventListener = null;
        if (media != null) {
            media.release();
            media = null;
        }
    }

    /** Ends the current session: the worker stops reading and no tick runs. Holds the lock. */
    private void end(State next) {
        session++;
        state = next;
        closeSource();
        handler.removeCallbacks(timeTick);
        notifyAll();
        if (castClient != null) {
            final RemoteMediaClient client = castClient;
            final MediaInfo loaded = castMedia;
            castClient = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only this player's media session is stopped, not what was loaded since.
                    if (client.getMediaInfo() == loaded) {
                        client.stop();
                    }
                }
            });
        }
    }

    private void closeSource() {
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            source = null;
        }
    }

    private void startTimeTicks() {
        handler.removeCallbacks(timeTick);
        handler.postDelayed(timeTick, TIME_STEP);
    }

    /**
     * The worker: opens the location, reports it playing once the first bytes came, then reads on
     * while playing (waiting while paused) until the data ends or the session is over.
     */
    private void read(int opened, Media played) {
        InputStream in = null;
        try {
            in = open(opened, played);
            byte[] buffer = new byte[8192];
            int count = in.read(buffer);
            if (!started(opened, played)) {
                return;
            }
            while (count >= 0) {
                if (!awaitPlaying(opened)) {
                    return;
                }
                count = in.read(buffer);
            }
            finished(opened, State.ENDED, Event.EndReached);
        } catch (IOException e) {
            if (finished(opened, State.ERROR, Event.EncounteredError)) {
                Dialog.display(libVLC, e instanceof SSLException
                        ? new Dialog.QuestionDialog("Insecure site", String.valueOf(e.getMessage()))
                        : new Dialog.ErrorMessage("Can't open", played.getUri() + ": " + e));
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private InputStream open(int opened, Media played) throws IOException {
        final Uri uri = played.getUri();
        final String scheme = uri.getScheme();
        final InputStream in;
        final Closeable closer;
        if (scheme == null || "file".equals(scheme)) {
            in = new FileInputStream(uri.getPath());
            closer = in;
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final String agent = played.option("http-user-agent", libVLC.userAgent);
            if (agent != null) {
                connection.setRequestProperty("User-Agent", agent);
            }
            final String referrer = played.option("http-referrer", libVLC.httpReferer);
            if (referrer != null && !referrer.isEmpty()) {
                connection.setRequestProperty("Referer", referrer);
            }
            in = connection.getInputStream();
            closer = connection::disconnect;
        } else {
            throw new IOException("unsupported scheme " + scheme);
        }
        synchronized (this) {
            if (opened == session) {
                source = closer;
                return in;
            }
        }
        in.close();
        throw new IOException("stopped");
    }

    /**
     * The first bytes came: the video track is set on the media and the player reports it
     * playing. False when the session is over.
     */
    private boolean started(int opened, Media played) {
        final Media.VideoTrack track;
        final boolean attached;
        synchronized (this) {
            if (opened != session) {
                return false;
            }
            track = vout.videoTrack();
            played.setTracks(track);
            attached = vout.attached;
            length = 0;
            state = State.PLAYING;
            playStart = SystemClock.uptimeMillis();
            post(Event.Buffering, 100);
            post(Event.Playing, 0);
            post(Event.Vout, attached ? 1 : 0);
            post(Event.ESAdded, Media.Track.Type.Video);
            post(Event.ESSelected, Media.Track.Type.Video);
            post(Event.LengthChanged, length);
            startTimeTicks();
            if (renderer != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        castToRenderer(opened, played);
                    }
                });
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                vout.newLayout(track);
            }
        });
        return true;
    }

    /**
     * Loads the media on the renderer's device: the current Cast session, when it is connected to
     * the device of that name, gets the location with the title, artwork and custom data (meta 0,
     * 15 and 9) the app gave the media. Runs on the main thread.
     */
    private void castToRenderer(int opened, Media played) {
        final RendererItem target;
        synchronized (this) {
            target = opened == session ? renderer : null;
        }
        final CastSession castSession = target != null
                ? CastContext.getSharedInstance(libVLC.context).getSessionManager().getCurrentCastSession() : null;
        if (castSession == null || !castSession.isConnected() || !target.name.equals(castSession.getCastDevice().getFriendlyName())) {
            return;
        }
        final MediaMetadata metadata = new MediaMetadata(0);
        final MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(played.getUri().toString())
                .setStreamType(2)
                .setMetadata(metadata);
        synchronized (played) {
            metadata.putString(MediaMetadata.KEY_TITLE, played.meta.get(0));
            if (played.meta.get(15) != null) {
                metadata.addImage(new WebImage(Uri.parse(played.meta.get(15)), 0, 0));
            }
            try {
                mediaInfoBuilder.setCustomData(played.meta.get(9) != null ? new JSONObject(played.meta.get(9)) : null);
            } catch (JSONException ignored) {
            }
        }
        final MediaInfo mediaInfo = mediaInfoBuilder.build();
        synchronized (this) {
            if (opened != session) {
                return;
            }
            castClient = castSession.getRemoteMediaClient();
            castMedia = mediaInfo;
        }
        castSession.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(-1)
                .build());
    }

    /** Waits while paused; false once the session is over. */
    private synchronized boolean awaitPlaying(int opened) {
        try {
            while (opened == session && state == State.PAUSED) {
                wait();
            }
        } catch (InterruptedException e) {
            return false;
        }
        return opened == session;
    }

    /** Ends the session with an event; false when it was already over. */
    private synchronized boolean finished(int opened, State next, int event) {
        if (opened != session) {
            return false;
        }
        timeBase = getTime();
        end(next);
        post(event, 0);
        return true;
    }

    private void post(int type, long arg) {
        final Event event = new Event(type, arg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(event);
            }
        });
    }

    private void deliver(Event event) {
        final EventListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    /**
     * The video output: views set and attached by the app; attaching tells the callbacks the
     * surfaces exist and the layout listener the video size once known.
     */
    private class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private SurfaceView videoView;
        private OnNewVideoLayoutListener layoutListener;
        private int windowWidth;
        private int windowHeight;
        boolean attached;

        @Override
        public void setVideoView(SurfaceView videoView) {
            synchronized (MediaPlayer.this) {
                this.videoView = videoView;
            }
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesView) {
            // The stand-in renders nothing, so it draws no subtitles there.
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            final Media.VideoTrack track;
            synchronized (MediaPlayer.this) {
                if (attached) {
                    throw new IllegalStateException("views already attached");
                }
                if (videoView == null) {
                    throw new IllegalStateException("no video view set");
                }
                attached = true;
                layoutListener = listener;
                track = state == State.PLAYING || state == State.PAUSED ? videoTrack() : null;
            }
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
            newLayout(track);
        }

        @Override
        public void detachViews() {
            synchronized (MediaPlayer.this) {
                if (!attached) {
                    return;
                }
                attached = false;
                layoutListener = null;
                videoView = null;
            }
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public boolean areViewsAttached() {
            synchronized (MediaPlayer.this) {
                return attached;
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
            synchronized (MediaPlayer.this) {
                windowWidth = width;
                windowHeight = height;
            }
        }

        /** A track the size of the surface drawn on: the attached video view, else the window. */
        Media.VideoTrack videoTrack() {
            int width = windowWidth;
            int height = windowHeight;
            if (attached && videoView != null && videoView.getWidth() * videoView.getHeight() != 0) {
                width = videoView.getWidth();
                height = videoView.getHeight();
            }
            return new Media.VideoTrack(width, height, 1, 1, Media.VideoTrack.Orientation.TopLeft);
        }

        /** Tells the layout listener the video size, when views are attached and it is known. */
        void newLayout(Media.VideoTrack track) {
            final OnNewVideoLayoutListener listener;
            synchronized (MediaPlayer.this) {
                listener = attached ? layoutListener : null;
            }
            if (listener != null && track != null && track.width * track.height != 0) {
                listener.onNewVideoLayout(this, track.width, track.height, track.width,
                        track.height, track.sarNum, track.sarDen);
            }
        }
    }
}
