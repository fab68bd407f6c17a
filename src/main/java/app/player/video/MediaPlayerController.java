/*
 * Runs Android's MediaPlayer as a playback backend and turns its callbacks into PlayerEvent
 * notifications on eventPublisher. openMedia either hands UDP/RTP URIs to HttpServerService or
 * calls openPlayer, which builds a new player, attaches listeners and request headers, and
 * prepares it asynchronously; playback then starts from onPrepared through startPlayback. The
 * state field tracks the player's lifecycle, and isPrepared gates most calls into mediaPlayer.
 * PlayerEventHandler handles errors and info codes, either restarting through the service's
 * onResume or releasing the player and running failureCallback. Surface callbacks and
 * onStart/onStop reopen, attach or detach the display as the video surface comes and goes.
 */
package app.player.video;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.util.Consumer;

import app.util.StringUtils;
import app.core.ProgramManager;
import app.core.StringIds;
import app.catchup.CatchupHelper;
import app.http.redirect.PlayIntentTask;
import app.http.redirect.PlayerHost;
import app.core.playback.PlaybackController;
import app.core.playback.PlayerMessage;
import app.core.playback.PlayerTask;
import app.core.playback.VideoPlayerView;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.VideoOptions;
import app.core.playback.progress.PositionSource;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerStateHolder;
import app.core.util.MainThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;

public class MediaPlayerController extends PlaybackController implements PlayerHost {

    public final Placeholder guard;
    /**
     * Returns -1 for duration and position while the player is missing, not yet prepared, or
     * throws.
     */
    public final PositionSource positionProvider;
    /**
     * Holds the player view, surfaces, aspect mode and scale used for layout, and receives the
     * player's video-size callbacks.
     */
    public final VideoSizeListener videoSizeListener;
    public final VideoStartListener videoStartListener;
    public MediaPlayer.OnCompletionListener completionListener;
    /**
     * Registered as both the error and the info listener of each new player; it also keeps the
     * pending audio-track switch and the subtitle track index that failed to select.
     */
    public PlayerEventHandler errorHandler;
    public MediaPlayer.OnBufferingUpdateListener bufferingListener;
    public SurfaceHolder.Callback surfaceCallback;

    /**
     * Null between releasePlayer and the next openPlayer; isPrepared checks for this before
     * looking at state.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The last URI handed to setDataSource without an IOException; prepareDataSource compares
     * against it to decide whether MediaChanged is sent.
     */
    public Uri currentUri;
    /**
     * Run when an error or info code ends playback without a restart.
     */
    public Runnable failureCallback;
    public TextView subtitleView;
    public SurfaceView surfaceView;
    public MediaPlayer.OnPreparedListener preparedListener;

    /**
     * Passed to removeVideoSurface in onStop.
     */
    public int surfaceId;
    /**
     * 0 until the first player is created; its session id is then stored and applied to every
     * later player, so each reopening keeps the same audio session.
     */
    public int audioSessionId;
    public PlayerState state = PlayerState.IDLE;

    public MediaPlayerController(PlaybackService service, Runnable failureCallback) {
        super(service);
        guard = new Placeholder();
        this.preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Captured before state is overwritten, so playback starts automatically only if
                // nothing moved the state away from PREPARING during preparation.
                boolean startPlaying = state == PlayerState.PREPARING;
                // Must be set before startPlayback, which returns early unless isPrepared sees a
                // prepared state.
                state = PlayerState.PREPARED;
                // The size is reported before starting so the layout can be computed for the first
                // frame.
                videoSizeListener.onVideoSizeChanged(player, player.getVideoWidth(), player.getVideoHeight());
                if (startPlaying) {
                    startPlayback();
                }
            }
        };
        this.surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Starts a player that finished preparing but was not started yet; in PLAYING or
                // later states startPlayback is not repeated here.
                if (state == PlayerState.PREPARED) startPlayback();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A player still preparing or prepared but not started is reopened from the
                // current command, so openPlayer builds it with the new surface; a started player
                // only gets the new holder attached.
                if (state == PlayerState.PREPARED || state == PlayerState.PREPARING) {
                    PlayCommand command = MediaPlayerController.this.service.currentSession();
                    if (command != null) openMedia(command);
                } else if (isPrepared()) {
                    mediaPlayer.setDisplay(MediaPlayerController.this.surfaceView.getHolder());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing the field makes onStop skip surface removal for a surface that is
                // already gone.
                surfaceView = null;
            }
        };
        this.completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // COMPLETED lets seekToPosition restart playback after the end is reached.
                state = PlayerState.COMPLETED;
                // EndReached is sent before Stopped.
                eventPublisher.onEvent(PlayerEvent.EndReached);
                eventPublisher.onEvent(PlayerEvent.Stopped);
            }
        };
        this.errorHandler = new PlayerEventHandler();
        this.bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        };
        this.videoStartListener = new VideoStartListener();
        this.positionProvider = new PositionSource() {
            @Override public long getDuration() {
                if (!isPrepared()) return -1;
                try {
                    return mediaPlayer.getDuration();
                } catch (Exception e) {
                    return -1;
                }
            }
            @Override public long getPosition() {
                if (!isPrepared()) return -1;
                try {
                    return mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    return -1;
                }
            }
        };
        this.failureCallback = failureCallback;
        // Assigned last, yet the listeners above use it safely because their callbacks only fire
        // after openPlayer attaches them to a player.
        videoSizeListener = new VideoSizeListener(this);
        // Registers this controller so intents can reach playIntent; destroy removes it again.
        PlayIntentTask.hosts.add(this);
    }

    @Override
    public void setVideoFormat(VideoFormat videoFormat) {}

    @Override
    public VideoOptions.Codec getVideoOutput() {
        return VideoOptions.Codec.HARDWARE;
    }

    @Override
    public PositionSource getPositionSource() {
        return positionProvider;
    }

    /**
     * Both indices are 1-based with 0 meaning none: audioTrack-1 is deselected and subtitleTrack-1
     * selected among subtitle tracks. Example: selectTrack(0, 2) gives -1, which matches no track,
     * and 1, so the second subtitle track is selected; selectTrack(0, 0) selects nothing and
     * clears the subtitle text.
     */
    @Override
    public void selectTrack(final int audioTrack, final int subtitleTrack) {
        int skippedSubtitleTrack = subtitleTrack - 1;
        int skippedAudioTrack = audioTrack - 1;

        // The SUBTITLE track type only exists from Lollipop, so older versions look at timed-text
        // tracks alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findTrackDescription(skippedAudioTrack,
                    skippedSubtitleTrack,
                    MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE,
                    TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        } else {
            findTrackDescription(skippedAudioTrack,
                    skippedSubtitleTrack,
                    TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        }

        if (skippedSubtitleTrack == -1 && subtitleView != null) subtitleView.setText("");
    }

    /**
     * diff is a fraction of the maximum music volume, added to the current level and clamped to
     * 0..max. Example: max 15, current 7, diff 1/15 gives 8, shown as round(8*100/15) = 53
     * percent.
     */
    @Override
    public boolean setVolume(final float diff) {
        if (!isPrepared()) return false;

        AudioManager audioManager = getAudioManager();
        if (audioManager == null) return false;

        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int volume = Math.round(Math.min(Math.max(diff * maxVolume + currentVolume, 0.0f), maxVolume));

        if (volume != currentVolume) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                // If the silent change did not take, it is retried with the system volume UI
                // shown.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
                }
            } catch (SecurityException ignored) {}
            // The value read back from the system is used for the overlay, so a refused change
            // shows the real level.
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        final int percent = Math.round(volume * 100.0f / maxVolume);
        service.runOnActivity(new Consumer<VideoPlayerView>() {
            @Override
            public void accept(VideoPlayerView view) {
                view.getControllerCallbacks().showVolumeOverlay(percent);
            }
        });
        return true;
    }

    @Override
    public void attachView(VideoPlayerView view) {
        // A null view also drops both surfaces held for layout.
        videoSizeListener.playerView = view;
        if (view == null) {
            videoSizeListener.setSurfaceView((SurfaceView) null);
            videoSizeListener.secondSurfaceView = null;
        }
        subtitleView = view == null ? null : view.getSubtitlesTextView();
        if (subtitleView != null) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the main thread because the field can be cleared before this
                    // runs.
                    if (subtitleView != null) subtitleView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void setAspectRatio(VideoOptions.AspectRatio scaleType) {
        // Layout is recomputed only when the mode actually changes.
        if (videoSizeListener.aspectMode != scaleType) {
            videoSizeListener.aspectMode = scaleType;
            videoSizeListener.resetLayout(true);
        }
    }


    @Override
    public void setScale(float scale) {
        if (videoSizeListener.scale != scale) {
            videoSizeListener.scale = scale;
            videoSizeListener.resetLayout(true);
        }
    }

    @Override
    public void release() {
        destroy();
    }

    /**
     * Releases with notify so the activity runs ProgramUnloadConsumer, removes the layout observer
     * from the play command on the main thread, and unregisters from PlayIntentTask.
     */
    public void destroy() {
        releasePlayer(true);
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ProgramManager.getInstance().playCommand.observers.remove(videoSizeListener.observer);
            }
        });
        PlayIntentTask.hosts.remove(this);
    }

    @Override
    public void detachView() {
        videoSizeListener.setPlayerView((VideoPlayerView) null);

        if (subtitleView != null) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (subtitleView != null) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(View.GONE);
                    }
                }
            });
            subtitleView = null;
        }
    }

    /**
     * Only asks the activity to load the program when a player already exists.
     */
    @Override
    public void onStart() {
        if (mediaPlayer != null) {
            service.runOnActivity(new ProgramLoadConsumer(this));
        }
    }

    /**
     * The display is detached first so the player keeps running without a surface; the surface
     * callback and view surface are then removed by surfaceId.
     */
    @Override
    public void onStop() {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            if (surfaceView != null) {
                surfaceView.getHolder().removeCallback(surfaceCallback);
                service.runOnActivity(new Consumer<VideoPlayerView>() {
                    @Override
                    public void accept(VideoPlayerView view) {
                        view.removeVideoSurface(surfaceId, surfaceCallback);
                    }
                });
                surfaceView = null;
            }
        }
    }

    @Override
    public void onDetach() {
        // The reconnect events are hidden from this point, before playback is stopped and the
        // session cleared.
        eventPublisher.reconnectPending = true;
        // Clearing the session makes later onResume and surfaceCreated calls find no command and
        // return without reopening.
        stopWith(null);
        service.setCurrentSession((PlayCommand) null);
    }

    @Override
    public void onPlayerDetached() {
        onDetach();
    }

    /**
     * Keeps the old request (headers, options) and replaces only the URI; does nothing without a
     * current session. It calls openPlayer directly, so the UDP/RTP branch of openMedia is not
     * used, and startPlayback returns early while PREPARING, leaving the start to onPrepared.
     */
    @Override
    public void playIntent(Intent intent) {
        PlayCommand oldCommand = service.currentSession();
        if (oldCommand == null) return;

        PlayCommand command = new PlayCommand(intent.getData(), oldCommand.request);

        service.setCurrentSession(command);

        openPlayer(command);
        startPlayback();
    }

    @Override
    public void onPause() {
        // Paused is sent only when the player was actually playing, so repeated calls send it
        // once.
        if (isPrepared()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                state = PlayerState.PAUSED;
                eventPublisher.onEvent(PlayerEvent.Paused);
            }
        }
    }

    /**
     * Sends the same event sequence as startPlayback; VisualPlaying is forwarded at once only when
     * the service is not bound.
     */
    @Override
    public void onPlay() {
        if (isPrepared()) {
            mediaPlayer.start();
            state = PlayerState.PLAYING;
            PlayerStateHolder holder = this.eventPublisher;
            holder.forwardEvent(PlayerEvent.SeekableChanged);
            holder.forwardEvent(PlayerEvent.LengthChanged);
            holder.forwardEvent(PlayerEvent.AudioOutputAttached);
            holder.forwardEvent(PlayerEvent.SubtitleOutputAttached);
            holder.forwardEvent(PlayerEvent.VideoOutputSelected);
            holder.forwardEvent(PlayerEvent.Playing);
            if (!service.isBound()) holder.forwardEvent(PlayerEvent.VisualPlaying);
        }
    }

    @Override
    public void onResume() {
        PlayCommand command = service.currentSession();
        if (command == null) return;

        // A fresh open starts with no surface and no recorded bad subtitle track.
        this.surfaceView = null;
        this.errorHandler.skipTrack = -1;
        this.state = PlayerState.PREPARING;

        // When bound the media opens now; otherwise the activity is asked to run
        // ProgramLoadConsumer.
        if (service.isBound()) {
            openMedia(command);
        } else {
            service.runOnActivity(new ProgramLoadConsumer(this));
        }

        service.runOnActivity(new Consumer<VideoPlayerView>() {
            @Override
            public void accept(VideoPlayerView view) {
                // The controller is told this backend always decodes in hardware.
                view.getControllerCallbacks().setCodec(VideoOptions.Codec.HARDWARE);
            }
        });
    }

    @Override
    public void seekToPosition(long positionMs) {
        if (isPrepared()) {
            // MediaPlayer takes the position in milliseconds as an int.
            mediaPlayer.seekTo((int) positionMs);
            // After completion a seek also restarts playback.
            if (state == PlayerState.COMPLETED) {
                mediaPlayer.start();
                state = PlayerState.PLAYING;
                eventPublisher.forwardEvent(PlayerEvent.Playing);
            }
        }
    }
    @Override
    public boolean isBuffering() {
        // True from opening until startPlayback moves the state to PLAYING.
        return mediaPlayer != null && (state == PlayerState.PREPARING || state == PlayerState.PREPARED);
    }

    @Override
    public boolean isReady() {
        // Also requires the event state to report playing or showing, not just the local state.
        return isPrepared() && state == PlayerState.PLAYING && eventPublisher.getCurrentState().isPlayingOrShowing();
    }
    @Override
    public boolean isIdle() {
        // ERROR counts as idle, so a failed player is treated like no player.
        return state == PlayerState.IDLE || state == PlayerState.ERROR;
    }

    @Override
    public boolean isPaused() {
        return isPrepared() && state == PlayerState.PAUSED;
    }

    @Override
    public void onSurfaceReady() {
        videoSizeListener.resetLayout(true);
    }



    public class Placeholder {
    }

    /**
     * Polls every 500 ms until the playback position moves, then reports visual playback.
     */
    public class VideoStartListener implements PlayerTask {
        @Override
        public void run(PlaybackController controller) {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.getCurrentPosition() == 0) {
                        messageQueue.postTaskDelayed(PlayerMessage.START_VIDEO_LISTENER, this, 500);
                    } else {
                        MainThread.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyVisualPlaying();
                            }
                        });
                    }
                } catch (IllegalStateException e) {
                    // Ignore.
                }
            }
        }

        /**
         * Called both from the polling task and from MEDIA_INFO_VIDEO_RENDERING_START; it cancels
         * any queued poll either way.
         */
        public void notifyVisualPlaying() {
            PlayerStateHolder eventPublisher = MediaPlayerController.this.eventPublisher;
            // This PlayerState is the event holder's state, not the enum declared below;
            // VisualStarted is skipped while paused.
            if (eventPublisher.getCurrentState() != e.a.a.a.a.l0.state.PlayerState.Paused) {
                eventPublisher.onEvent(PlayerEvent.VisualStarted);
            }
            eventPublisher.onEvent(PlayerEvent.VisualPlaying);
            messageQueue.cancelMessage(PlayerMessage.START_VIDEO_LISTENER);
        }
    }

    /**
     * Tracks of the requested types are numbered from 1 in the order MediaPlayer lists them; null
     * entries are skipped. Any exception gives an empty list. Example: video, audio "en", audio
     * "de" with AUDIO gives "Track 1 - [English]" and "Track 2 - [German]".
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    public final List<String> getTrackNames(Integer... trackTypes) {
        List<Integer> types = Arrays.asList(trackTypes);

        try {
            TrackInfo[] info = mediaPlayer.getTrackInfo();
            List<String> trackNames = new ArrayList<>(info.length);
            int nTracks = 0;
            for (TrackInfo trackInfo: info) {
                if (trackInfo == null) continue;
                if (types.contains(trackInfo.getTrackType())) {
                    ++nTracks;
                    trackNames.add(describeTrack(nTracks, trackInfo));
                }
            }
            return trackNames;
        } catch (Exception e) {
            Log.e("b", "Error getting track info", e);
            return Collections.emptyList();
        }

    }

    /**
     * Looks only at audio tracks: the audioTrack-th is deselected and the subtitleTrack-th
     * selected. startPlayback calls it with -1 and the option index, so nothing is deselected.
     * When a track was selected, any pending finish task is cancelled and name and action are
     * stored; with a null action hasPendingTrack stays false.
     */
    @Override
    public void selectTrackThen(int audioTrack, int subtitleTrack, Runnable followAction) {
        final String pendingTrackDescription = findTrackDescription(audioTrack, subtitleTrack, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        if (pendingTrackDescription != null) {
            PlayerEventHandler errorHandler = this.errorHandler;
            messageQueue.cancelMessage(PlayerMessage.FINISH_SELECT_AUDIO_TRACK);
            errorHandler.pendingTrackName = pendingTrackDescription;
            errorHandler.pendingAction = followAction;
        }
    }

    @Override
    public List<String> getAudioTracks() {
        // Track info is only available once the player is prepared.
        if (!isPrepared()) {
            Log.w("b", "Audio tracks: too early");
            return Collections.emptyList();
        }
        List<String> trackNames = getTrackNames(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);

        return trackNames;
    }

    @Override
    public List<String> getSubtitleTracks() {
        if (!isPrepared()) return Collections.emptyList();

        List<String> trackNames = Collections.emptyList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            trackNames = getTrackNames(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE,
                    TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        } else {
            trackNames = getTrackNames(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        }
        // Add "disable" option for subtitles.
        if (trackNames.size() > 0) trackNames.add(0, "Disable");

        return trackNames;
    }

    /**
     * One step is 1/max so setVolume moves by exactly one level; with max 15 the diff is -1/15.
     */
    @Override
    public void decreaseVolume() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            setVolume(-1.0f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public void increaseVolume() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            setVolume(1.0f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * startPlayback here usually returns early because openPlayer leaves the state PREPARING;
     * playback starts from onPrepared.
     */
    public final void openMedia(PlayCommand command) {
        if (PlayCommands.isUdpOrRtp(command.uri.getScheme())) {
            Intent intent = command.request.writeToIntent(new Intent(service, HttpServerService.class).setData(command.uri));
            service.startService(intent);
        } else {
            openPlayer(command);
            startPlayback();
        }
    }

    /**
     * Synchronized with releasePlayer so a player is not opened and released at the same time. A
     * pause command is broadcast to music players first, and the previous player is released
     * without notifying the activity.
     */
    public final synchronized void openPlayer(PlayCommand command) {

        Context context = this.context;
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);
        // Remove old player.
        releasePlayer(false);

        try {
            mediaPlayer = new MediaPlayer();
            state = PlayerState.PREPARING;
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorHandler);
            mediaPlayer.setOnInfoListener(errorHandler);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            // The timed-text listener is only attached when a subtitle view exists at open time.
            if (subtitleView != null) {
                mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        if (subtitleView != null) subtitleView.setText(text == null ? "" : text.getText());
                    }
                });
            }

            // When the service is not bound the surface must already be set; any exception during
            // setup sets ERROR and goes through errorHandler.
            if (!service.isBound()) mediaPlayer.setDisplay(surfaceView.getHolder());

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);

            PlayerStateHolder holder = this.eventPublisher;

            // MediaChanged is sent only for a URI that differs from the last one.
            if (prepareDataSource(command, context)) holder.forwardEvent(PlayerEvent.MediaChanged);

            holder.forwardEvent(PlayerEvent.Opening);

            // Starts polling for the first frame after 500 ms.
            messageQueue.postTaskDelayed(PlayerMessage.START_VIDEO_LISTENER, videoStartListener, 500);
        } catch (Exception e) {
            Log.w("b", "Unable to open content: " + command, e);
            state = PlayerState.ERROR;
            errorHandler.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
    /**
     * @return true if the video should be reloaded (new)
     * */
    public final boolean prepareDataSource(PlayCommand command, Context context) {

        // The command may be rewritten for catchup using the pending resume and whether a cast
        // session is connected.
        command = CatchupHelper.applyCatchup(command, service.pendingResume, ChromecastService.getInstance(context).castConnected);
        // Create request headers.
        HashMap<String, String> headers = new HashMap<>();
        // User-Agent is always sent; Referer only when the request has one.
        headers.put("User-Agent", command.request.userAgent);
        String referer = command.request.httpReferer;
        if (referer != null) {
            headers.put("Referer", referer);
        }

        // Set media player data source and watch for changes.
        Uri uri = command.uri;
        boolean result = !uri.equals(currentUri);
        try {
            // prepareAsync returns at once, and preparedListener continues the start when
            // preparation ends.
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setDataSource(context, uri, headers);
            mediaPlayer.prepareAsync();

            currentUri = uri;
        } catch (IOException e) {
            Log.w("b", "Unable to open content: " + command, e);
            state = PlayerState.ERROR;
            errorHandler.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            // On failure the result is true only if a previous URI existed; currentUri is cleared
            // so the next successful open counts as new.
            result = currentUri != null;

            currentUri = null;
        }
        return result;
    }

    @Override
    public void stopThen(Runnable action) {
        // The action runs after the player is released, even when there was no player.
        releasePlayer(false);
        if (action != null) action.run();
    }

    public final void startPlayback() {
        PlayCommand command = service.currentSession();
        if (command == null) return;
        if (!isPrepared()) return;

        mediaPlayer.start();
        long startPosition = command.startPosition;
        // -1 means no start position.
        if (startPosition != -1) mediaPlayer.seekTo((int) startPosition);
        state = PlayerState.PLAYING;

        VideoOptions options = command.request.videoOptions;
        // The audio option is a 0-based index among audio tracks; the subtitle option goes through
        // selectTrack's 1-based rule, where 0 disables subtitles.
        if (options.audioTrack != -1) selectTrackThen(-1, options.audioTrack, null);
        if (options.subtitlesTrack != -1) selectTrack(0, options.subtitlesTrack);

        PlayerStateHolder holder = this.eventPublisher;
        holder.forwardEvent(PlayerEvent.SeekableChanged);
        holder.forwardEvent(PlayerEvent.LengthChanged);
        holder.forwardEvent(PlayerEvent.AudioOutputAttached);
        holder.forwardEvent(PlayerEvent.SubtitleOutputAttached);
        holder.forwardEvent(PlayerEvent.VideoOutputSelected);
        holder.forwardEvent(PlayerEvent.Playing);

        // Runs after all Playing events are forwarded.
        service.applyPendingResume();
    }

    /**
     * Counts only tracks of the given types; the counted position equal to skippedAudioTrack is
     * deselected and the one equal to skippedSubtitleTrack selected, the first test winning when
     * both match. The description uses the absolute index: video, audio, audio with AUDIO and 1
     * selects index 2 as "Track 2". Returns null if not prepared or nothing was selected.
     */
    public final String findTrackDescription(int skippedAudioTrack, int skippedSubtitleTrack, Integer... trackTypes) {

        if (!isPrepared()) return null;
        List<Integer> types = Arrays.asList(trackTypes);
        int nTracks = 0;
        TrackInfo[] info = mediaPlayer.getTrackInfo();
        String selectedTrack = null;
        for (int i = 0; i < info.length; ++i) {
            if (!types.contains(info[i].getTrackType())) continue;
            if (nTracks == skippedAudioTrack) {
                try {
                    mediaPlayer.deselectTrack(i);
                } catch (Throwable ignore) {}
            } else if (nTracks == skippedSubtitleTrack) {
                // skipTrack holds the absolute index of a track whose selection threw before, so
                // it is not tried again until onResume resets it.
                if (errorHandler.skipTrack == i) {
                    Log.w("b", "Skipping bad track " + i);
                } else {
                    try {
                        mediaPlayer.selectTrack(i);
                        selectedTrack = describeTrack(i, info[i]);
                    } catch (Throwable ignored) {
                        errorHandler.skipTrack = i;
                    }
                }
            }
            ++nTracks;
        }
        return selectedTrack;
    }


    public final String describeTrack(int i, TrackInfo trackInfo) {
        String lang = trackInfo.getLanguage();
        // An empty or "und" language is shown as "eng".
        if (StringUtils.isEmpty(lang) || "und".equals(lang)) lang = "eng";
        Locale locale = new Locale(lang);
        StringBuilder description = (new StringBuilder("Track ")).append(i);
        String displayLanguage = locale.getDisplayLanguage(Locale.ENGLISH);
        // The display name is in English and appended only when non-empty; "en" with i = 1 gives
        // "Track 1 - [English]".
        if (!StringUtils.isEmpty(displayLanguage)) description.append(" - [").append(displayLanguage).append(']');
        return description.toString();
    }

    public final synchronized void releasePlayer(boolean notify) {
        if (mediaPlayer != null) {
            // With notify the activity runs ProgramUnloadConsumer before the player goes away.
            if (notify) service.runOnActivity(new ProgramUnloadConsumer(this));

            mediaPlayer.reset();
            mediaPlayer.release();

            mediaPlayer = null;

            // Stopped is sent only when a player existed, but the state becomes IDLE in every
            // case.
            eventPublisher.forwardEvent(PlayerEvent.Stopped);
        }
        state = PlayerState.IDLE;
    }

    /**
     * True only for a non-null player in PREPARED, PLAYING, PAUSED or COMPLETED.
     */
    public final boolean isPrepared() {
        if (mediaPlayer == null) return false;
        switch (state) {
            case IDLE:
            case ERROR:
            case PREPARING:
                return false;
        }
        return true;
    }

    public class PlayerEventHandler implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        public final MediaPlayerController outer = MediaPlayerController.this;

        /**
         * Written by selectTrackThen and read from player callbacks, hence volatile; a non-null
         * action marks an audio-track switch in progress.
         */
        public volatile Runnable pendingAction;
        public volatile String pendingTrackName;
        /**
         * Absolute track index whose selection failed, or -1 for none.
         */
        public int skipTrack = -1;

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // If an audio-track switch is pending, the failure is reported as a failed track
            // selection and playback is restarted, and nothing else is done. Otherwise a restart
            // after server death happens only when a bad track has been recorded. Any other error
            // releases the player, sets ERROR and calls failureCallback.
            if (hasPendingTrack()) {
                showSelectTrackError();
                resetPlayback();
            } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && skipTrack != -1) {
                resetPlayback();
            } else {
                releasePlayer(true);
                state = PlayerState.ERROR;
                failureCallback.run();
            }
            return true;
        }

        public final void showSelectTrackError() {
            // Clearing the action ends the pending switch, so hasPendingTrack turns false.
            pendingAction = null;
            String message = context.getResources().getString(StringIds.select_audio_track_failed, pendingTrackName);
            pendingTrackName = null;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        public final boolean hasPendingTrack() {
            return pendingAction != null;
        }

        /**
         * Releases without notifying the activity, then, if a session remains, prepares a resume
         * and calls onResume on the service's player, which reopens the command.
         */
        public final void resetPlayback() {
            releasePlayer(false);
            PlaybackService service = MediaPlayerController.this.service;
            if (service.currentSession() != null) {
                service.prepareResume();
                service.getPlayer().onResume();
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            final PlayerStateHolder holder = MediaPlayerController.this.eventPublisher;
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // Buffering start and end map to Buffering and VisualPlaying.
                    holder.onEvent(PlayerEvent.Buffering);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    holder.onEvent(PlayerEvent.VisualPlaying);
                    break;
                case 804:
                    // Code 804 restarts playback during an audio-track switch; otherwise the
                    // player is released and failureCallback runs, leaving the state IDLE rather
                    // than ERROR.
                    if (hasPendingTrack()) {
                        showSelectTrackError();
                        resetPlayback();
                        break;
                    }
                    releasePlayer(true);
                    failureCallback.run();
                    break;
                case 805:
                    // Code 805 ends playback only when the service is not bound.
                    if (!service.isBound()) {
                        releasePlayer(true);
                        failureCallback.run();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (hasPendingTrack()) {
                        // With a switch pending, PendingActionTask runs after 5000 ms under
                        // FINISH_SELECT_AUDIO_TRACK, which a later selectTrackThen cancels.
                        messageQueue.postTaskDelayed(PlayerMessage.FINISH_SELECT_AUDIO_TRACK, new PendingActionTask(this), 5000);
                    }
                    MediaPlayerController controller = MediaPlayerController.this;
                    controller.service.currentSession();
                    controller.videoStartListener.notifyVisualPlaying();
                    break;
            }
            return true;
        }
    }

    /**
     * Local lifecycle of mediaPlayer; isPrepared treats ERROR, IDLE and PREPARING as not prepared.
     */
    public enum PlayerState {
        ERROR,
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED;
    }
}
