/*
 * Drives playback on a Cast receiver through the Cast SDK's RemoteMediaClient, standing in for a
 * local player behind the PlaybackController interface. setUp creates the cast player and
 * registers a session listener; when a CastSession starts, that listener stores the session's
 * client and attaches the media callback and position tracker, and when it ends, it detaches them
 * and clears the client. Apart from isConnected, the methods that use the client go through
 * MainThread and null-check it when they run, so while disconnected they do nothing or return
 * fixed defaults. release undoes setUp by detaching the cast player, removing the session listener
 * and unhooking the client.
 */
package app.cast.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import app.chromecast.NoOpCastListener;
import app.core.playback.PlaybackController;
import app.core.playback.VideoPlayerView;
import app.playback.model.VideoOptions;
import app.core.playback.progress.PositionSource;
import app.core.util.MainThread;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ChromecastPlayer extends PlaybackController {

    /**
     * Handed to CastLauncher.loadMedia each time loadMediaTask runs, so load events reach the
     * caller that built this player.
     */
    public final CastLauncher.CastEventListener listener;
    /**
     * Null until setUp calls createCastPlayer; release checks for null before detaching it.
     */
    public CastPlayer castPlayer;
    /**
     * Assigned on the main thread inside setUp's posted task, and read again by release to remove
     * that same instance.
     */
    public CastSessionListener sessionListener;

    /**
     * Set by onSessionStarted and nulled by onSessionEnded, so a non-null value means a
     * CastSession is attached; callers copy it into a local before the null check so both steps
     * use one reference.
     */
    public RemoteMediaClient remoteMediaClient;

    /**
     * One tracker serves the whole life of the player: it is attached to each new client, detached
     * on session end or release, and returned by getPositionSource.
     */
    @NonNull
    public PlaybackPositionTracker positionTracker = new PlaybackPositionTracker();

    /**
     * Loads the current item on the device, and forces the view's codec to HARDWARE, keeping it
     * consistent with getVideoOutput, which always reports HARDWARE.
     */
    public final Runnable loadMediaTask = new Runnable() {
        @Override
        public void run() {
            CastLauncher.loadMedia(context, service.currentSession(), service.pendingResume, listener, eventPublisher);
            // Runs after loadMedia has been called, so the view's codec is switched once the load
            // has been requested.
            service.runOnActivity(new Consumer<VideoPlayerView>() {
                @Override
                public void accept(VideoPlayerView videoPlayerView) {
                    videoPlayerView.getControllerCallbacks().setCodec(VideoOptions.Codec.HARDWARE);
                }
            });
        }
    };
    
    @Override
    public void release() {

        // Skipped when setUp was never called, since castPlayer is then still null.
        if (castPlayer != null)
            MainThread.runOnMainThread(new CastPlayerDetacher(castPlayer));

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final CastSessionListener listener = sessionListener;

                ChromecastService service = ChromecastService.getInstance(context);
                // Listeners are only kept while Cast is available.
                if (service.castAvailable) {
                    service.sessionListener.listeners.remove(listener);
                }

                // Needed because a session end may already have cleared the client and unhooked
                // both listeners; in that case only the service listener removal above applies.
                if (remoteMediaClient != null) {
                    remoteMediaClient.unregisterCallback(listener.mediaListener);
                    remoteMediaClient.removeProgressListener(positionTracker);
                    // Reset after removal, so no further progress update can refill the tracker.
                    positionTracker.reset();
                }
            }
        });
    }

    public void createCastPlayer() {
        castPlayer = new CastPlayer(context, eventPublisher);
    }
    
    @Override
    public void setAspectRatio(VideoOptions.AspectRatio aspectRatio) {
    }

    @Override
    public void setVideoFormat(VideoFormat videoFormat) {
    }
    
    /**
     * The type argument is not used: audio type 2 is always searched, and trackIndex counts audio
     * tracks only, e.g. index 1 selects the second audio track in the media's list.
     */
    @Override
    public void selectTrackThen(int type, int trackIndex, @Nullable Runnable onReady) {

        // audio track type
        Integer[] trackTypes = {2};

        if (remoteMediaClient != null) {
            MainThread.runOnMainThread(
                    new SelectTrackTask(this, trackTypes, trackIndex));
        }

        // onReady does not wait for the selection result; it runs as soon as the task has been
        // handed to MainThread, and it also runs when no client is attached.
        if (onReady != null)
            onReady.run();

    }

    /**
     * Like selectTrackThen, but searching text tracks (type 1) and with no completion callback;
     * index 0 selects the first text track.
     */
    @Override
    public void selectTrack(int type, int index) {

        // text track type
        Integer[] trackTypes = {1};

        if (remoteMediaClient != null) {
            MainThread.runOnMainThread(
                    new SelectTrackTask(this, trackTypes, index));
        }
    }

    public ChromecastPlayer(PlaybackService service, CastLauncher.CastEventListener listener) {
        super(service);
        this.listener = listener;
    }

    @Override
    public void decreaseVolume() {
        // Passes a step of 0.01 to setVolume, which returns false here and changes nothing on the
        // device.
        setVolume(-0.01f);
    }

    @Override
    public void increaseVolume() {
        setVolume(0.01f);
    }

    /**
     * Reads the field directly, without going through MainThread, so it reflects the latest
     * session start or end.
     */
    public final boolean isConnected() {
        return remoteMediaClient != null;
    }

    @Override
    public void seekToPosition(final long position) {
        // The client is read inside the task, so a seek queued before a session end is dropped
        // instead of reaching a cleared client.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final RemoteMediaClient client = remoteMediaClient;

                if (client != null)
                    client.seek(position);
            }
        });
    }

    @Override
    public boolean setVolume(float volume) {
        return false;
    }

    @Override
    public void setScale(float scale) {
    }

    /**
     * The PauseRunnable reads the client when it runs, not when onPause is called.
     */
    @Override
    public void onPause() {
        MainThread.runOnMainThread(new PauseRunnable(this));
    }

    @Override
    public void onPlay() {
        MainThread.runOnMainThread(new PlayRunnable(this));
    }

    /**
     * The tracker is cleared before the reload is posted, so progress from the earlier load is not
     * reported alongside the new one.
     */
    @Override
    public void onResume() {
        
        positionTracker.reset();
        MainThread.runOnMainThread(loadMediaTask);
    }

    @Override
    public List<String> getAudioTracks() {
        // The callable and the fallback argument both yield an empty list, so no audio track names
        // are reported.
        return MainThread.callOnMainThread(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return Collections.emptyList();
            }
        }, Collections.emptyList());
    }

    @Override
    public VideoOptions.Codec getVideoOutput() {
        return VideoOptions.Codec.HARDWARE;
    }

    /**
     * True only for a non-null state whose target equals its duration, e.g. 0 and 0.
     */
    @Override
    public boolean onSeekRequested(SeekState seekState) {
        return (seekState != null) && (seekState.targetPosition == seekState.duration);
    }

    @Override
    public PositionSource getPositionSource() {
        return positionTracker;
    }

    @Override
    public List<String> getSubtitleTracks() {
        // A "Disable" entry heads the list only when at least one name came back; an empty result
        // is returned unchanged.
        final List<String> trackNames = MainThread.callOnMainThread(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return Collections.emptyList();
            }
        }, Collections.emptyList());

        if (trackNames.size() > 0) {
            trackNames.add(0, "Disable");
        }

        return trackNames;
    }

    /**
     * Defaults to idle. It becomes false only when media info is loaded and a status exists
     * whose state is not PLAYER_STATE_IDLE.
     */
    @Override
    public boolean isIdle() {
        return MainThread.callOnMainThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean idle = true;

                RemoteMediaClient client = remoteMediaClient;

                if ((client != null) && (client.getMediaInfo() != null)) {
                    MediaStatus status = client.getMediaStatus();
                    if (status != null && status.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
                        idle = false;
                    }
                }

                return idle;
            }
        }, Boolean.valueOf(true));
    }

    /**
     * Buffering if isBuffering() or isLoadingNextItem() reports true, otherwise if the player
     * state is PLAYER_STATE_BUFFERING or PLAYER_STATE_LOADING. With no client or no status, the
     * null collapses to false.
     */
    @Override
    public boolean isBuffering() {
        return MainThread.callOnMainThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean buffering = null;
                RemoteMediaClient client = remoteMediaClient;

                if (client != null) {
                    if (client.isBuffering() || client.isLoadingNextItem()) {
                        buffering = true;
                    } else {
                        MediaStatus status = client.getMediaStatus();
                        if (status != null) {
                            int playerState = status.getPlayerState();
                            buffering = (playerState == MediaStatus.PLAYER_STATE_BUFFERING
                                    || playerState == MediaStatus.PLAYER_STATE_LOADING);
                        }
                    }
                }

                if (buffering == null)
                    buffering = false;

                return buffering;
            }
        }, Boolean.valueOf(false));
    }

    /**
     * False while disconnected, otherwise true only when the player state is PLAYER_STATE_PAUSED.
     */
    @Override
    public boolean isPaused() {
        return MainThread.callOnMainThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                RemoteMediaClient client = remoteMediaClient;

                boolean paused = false;

                if (client != null) {
                    paused = (client.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
                }

                return paused;
            }
        }, Boolean.valueOf(false));
    }

    /**
     * False while disconnected, otherwise true only when the player state is
     * PLAYER_STATE_PLAYING.
     */
    @Override
    public boolean isReady() {
        return  MainThread.callOnMainThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                RemoteMediaClient client = remoteMediaClient;

                boolean isReady = false;
                if (client != null) {
                    isReady = (client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
                }

                return isReady;
            }
        }, Boolean.valueOf(false));
    }

    /**
     * Issues two requests in order on the main thread. While the client is not attached, each
     * result fails with status 17. afterStop waits for the second result for up to one minute,
     * but runs at once when disconnected.
     */
    @Override
    public void stopThen(Runnable afterStop) {
        // Reset on the calling thread, before the stop requests are posted, so position reads
        // right after this call already see the cleared tracker.
        positionTracker.reset();

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final RemoteMediaClient client = remoteMediaClient;


                if (client != null) {
                    client.stop();

                    // Repeat mode 0 turns queue repeat off; afterStop hangs on this second
                    // request, not on stop().
                    final PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult =
                            client.queueSetRepeatMode(0, null);

                    if (afterStop != null) {
                        pendingResult.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                            @Override
                            public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                                // The result is not inspected, so afterStop runs the same way
                                // after success, failure or the one-minute timeout.
                                afterStop.run();
                            }
                        }, 1, TimeUnit.MINUTES);
                    }
                } else if (afterStop != null) {
                    afterStop.run();
                }
            }
        });
    }

    /**
     * Reports false whether or not a client is attached, even though seekToPosition still forwards
     * seeks.
     */
    @Override
    public boolean canSeek() {
        return false;
    }

    /**
     * Stores the listener before registering it so release later removes this exact instance.
     */
    @Override
    public void setUp() {
        // Runs synchronously, so castPlayer exists before the session listener is registered on
        // the main thread.
        createCastPlayer();

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final Context context = ChromecastPlayer.this.context;
                CastSessionListener listener = new CastSessionListener();
                sessionListener = listener;
                ChromecastService.getInstance(context)
                        .addListener(listener, true);
            }
        });
    }

    /**
     * Bridges Cast session events to this player: the start of a session attaches the client, and
     * the end of a session detaches it.
     */
    public class CastSessionListener extends NoOpCastListener {

        /**
         * Forwards each receiver status update to the player's onSessionEnded hook.
         */
        public RemoteMediaClient.Callback mediaListener = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                ChromecastPlayer.this.onSessionEnded();
            }
        };

        /**
         * Only CastSessions supply a client. The tracker is attached at 500 alongside the media
         * listener.
         */
        @Override
        public void onSessionStarted(Session castSession, String sessionId) {
            if (castSession instanceof CastSession) {
                remoteMediaClient = ((CastSession) castSession).getRemoteMediaClient();
                remoteMediaClient.registerCallback(mediaListener);
                remoteMediaClient.addProgressListener(positionTracker, 500);
                // Called once by hand so the hook runs for the new session without waiting for the
                // first status from the receiver.
                mediaListener.onStatusUpdated();
            }
        }

        /**
         * Unregisters the listener and the tracker and clears the client so later calls become
         * no-ops. Does nothing when already cleared.
         */
        @Override
        public void onSessionEnded(Session castSession, int error) {
            final RemoteMediaClient mediaClient = remoteMediaClient;

            if (mediaClient != null) {
                mediaClient.unregisterCallback(mediaListener);
                mediaClient.removeProgressListener(positionTracker);
                remoteMediaClient = null;
            }
        }
    }

    /**
     * Empty hook that the media callback invokes on every status update and once at session start.
     */
    public void onSessionEnded() {
    }
}
