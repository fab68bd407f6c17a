/*
 * Plays IPTV streams locally through a LibVLC MediaPlayer and hands off to the cast superclass
 * while a cast session is connected. The current player lives in mediaPlayerRef and is read afresh
 * wherever it is used. Most work runs as tasks on messageQueue. onResume posts START, which posts
 * ACQUIRE_AND_START; LoadMediaTask then builds the media from the current session and plays it.
 * Events from eventPublisher choose audio and subtitle tracks, cancel the delayed FORCE_PAUSE
 * stop, and release the video output. stopThen detaches the player and posts its release. Volume
 * is split between the system music stream and VLC's own volume above 100 as a boost.
 */
package app.player.vlc;

import android.media.AudioManager;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import app.core.ProgramManager;
import app.cast.player.CastLauncher;
import app.cast.player.ChromecastPlayer;
import app.cast.player.PauseRunnable;
import app.cast.player.PlayRunnable;
import app.catchup.CatchupHelper;
import app.core.factory.Utils;
import app.core.playback.PlaybackController;
import app.core.playback.PlayerHandler;
import app.core.playback.PlayerMessage;
import app.core.playback.PlayerTask;
import app.core.playback.VideoPlayerView;
import app.player.dialogs.PerformanceWarningDialog;
import app.core.playback.state.ScheduleSource;
import app.playback.model.PlayCommand;
import app.playback.model.VideoOptions;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;
import e.a.a.a.a.l0.state.PlayerState;
import app.core.util.MainThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererItem;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.libvlc.IptvMedia;

public class VlcPlayer extends ChromecastPlayer implements PlayerListener {
    static {
        // Created once, when the class loads; the instance is not kept.
        new VlcEventLogger();
    }
    /**
     * Calling run() only queues this task under LOAD; the loading itself happens in
     * run(PlaybackController) on the queue.
     */
    public final Runnable loadTask = new LoadMediaTask();

    /**
     * Holds the thread most recently started by releasePlayer; volatile so other threads see the
     * newest value.
     */
    public static volatile Thread releaseThread;

    /**
     * Registered with LibVLC in the constructor and in onActivityStart, and cleared in
     * onActivityStop and release.
     */
    public final Dialog.Callbacks dialogCallbacks = new Dialog.Callbacks() {

        @Override
        public void onDisplay(Dialog.ErrorMessage error) {
            // Error dialogs are only logged; playback is not changed.
            Log.w("i", "ErrorMessage " + error.getText());
        }

        @Override
        public void onDisplay(Dialog.ProgressDialog dialog) {}

        @Override
        public void onProgressUpdate(Dialog.ProgressDialog dialog) {
        }

        @Override
        public void onDisplay(Dialog.LoginDialog dialog) {
        }

        @Override
        public void onDisplay(final Dialog.QuestionDialog dialog) {
            // Only a performance warning tears playback down; every other question dialog is left
            // alone.
            service.runOnActivity(playerView -> {
                if (PerformanceWarningDialog.fromQuestion(dialog) == PerformanceWarningDialog.WarningType.PerformanceWarning) {
                    stopAndRelease();

                    eventPublisher.forwardEvent(PlayerEvent.Error);
                }
            });
        }

        @Override
        public void onCanceled(final Dialog dialog) {
            // Dismissal happens only when the dialog carries a context.
            if (dialog != null && dialog.getContext() != null) {
                ((DialogFragment) dialog.getContext()).dismiss();
            }
        }
    };

    /**
     * The current MediaPlayer. stopThen clears it with compareAndSet, so only one caller
     * detaches and releases a given player.
     */
    public final AtomicReference<MediaPlayer> mediaPlayerRef = new AtomicReference<>();

    /**
     * One-shot listener: the first Opening event removes it from the publisher's listeners.
     */
    public PlayerListener playbackListener = new PlayerListener() {

        @Override
        public void onEvent(PlayerEvent state) {
            if (state == PlayerEvent.Opening) {
                eventPublisher.listeners.remove(VlcPlayer.this.playbackListener);
            }
        }
    };

    /**
     * Shares vlcOutput, eventPublisher, playbackPosition and mediaPlayerRef with this player, so
     * its paused and mediaChanging flags are read and written here as well.
     */
    public final PlayerEventHandler eventHandler;
    public final PlaybackPosition playbackPosition = new PlaybackPosition();
    /**
     * vlcOutput and playbackPosition are field-initialized before this body runs, so both can be
     * handed on here. addIfAbsent keeps a second registration of this player from doubling its
     * events.
     */
    public VlcPlayer(PlaybackService service) {
        super(service, CastLauncher.noOpListener);

        eventPublisher.addListener(vlcOutput);
        eventPublisher.listeners.addIfAbsent(this);
        eventHandler = new PlayerEventHandler(context, vlcOutput, eventPublisher, playbackPosition, mediaPlayerRef);

        // Dialog callbacks attach to the LibVLC instance supplied by LibVlcProvider for this
        // context.
        final LibVLC libVlc = LibVlcProvider.getLibVlc(context);
        Dialog.setCallbacks(libVlc, dialogCallbacks);
    }

    /**
     * Runs PlayerReleaser on its own thread and blocks the caller until it finishes or the wait
     * times out.
     */
    public static void releasePlayer(final VlcPlayer player, final MediaPlayer mediaPlayer) {
        try {
            // Kept in a local because another call can replace the static field at any time.
            final Thread thread = new Thread(new PlayerReleaser(player, mediaPlayer),
                    "ReleasePlayer-" + System.currentTimeMillis());
            releaseThread = thread;
            thread.start();
            // The wait is at most 5000 ms. A release that takes longer keeps running on its thread
            // while the caller continues.
            thread.join(5000);
        } catch (InterruptedException e) {
            Log.e("i", "Error releasing player", e);
        }
    }

    @Override
    public void detachView() {
        vlcOutput.setPlayerView(null);
        vlcOutput.secondSurfaceView = null;
    }

    /**
     * When a cast session ends while local media is playing or showing, and the remote player has
     * no current queue item and is not paused, a task is queued to bring playback back locally.
     */
    @Override
    public void onSessionEnded() {

        final MediaPlayer player = getMediaPlayer();
        if (player == null || player.isReleased() || !player.hasMedia()) {
            return;
        }

        if (!getPlaybackState().isPlayingOrShowing()) {
            return;
        }

        // remoteMediaClient is read below, so this has to run on the main thread.
        Utils.checkMainThread("Must be called from the main thread.");
        final MediaStatus status = remoteMediaClient.getMediaStatus();
        // A missing media status counts the same as having no current item.
        final MediaQueueItem currentItem = status != null
                ? status.getQueueItemById(status.getCurrentItemId()) : null;

        if (currentItem == null && remoteMediaClient.getPlayerState() != MediaStatus.PLAYER_STATE_PAUSED) {
            messageQueue.postTask(PlayerMessage.RESTORE_CHROMECAST_CONNECTION, new PlayerTask() {
                @Override
                public void run(PlaybackController controller) {
                    // The player is read again when the task runs, because it may have been
                    // replaced or released after the task was posted.
                    final MediaPlayer player = getMediaPlayer();
                    if (player == null || player.isReleased()) {
                        return;
                    }

                    // Passing null media detaches and releases the current media and sets
                    // mediaChanging; restartPlayback then starts playback again.
                    attachMedia(VlcPlayer.this, player, null);

                    eventPublisher.restartPlayback();
                }
            });
        }
    }

    public final PlayerState getPlaybackState() {
        return eventPublisher.getCurrentState();
    }

    @Override
    public void decreaseVolume() {
        // setVolume scales its delta by maxVolume, so -1/maxVolume moves exactly one system step
        // down. For example, with a max of 15, a stream at 8 goes to 7.
        final AudioManager manager = getAudioManager();
        if (manager == null) {
            return;
        }

        final int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        VlcPlayer.this.setVolume(-1f / maxVolume);
    }

    public final void resetPlayer(final MediaPlayer player) {
        // Unsubscribe from player events
        player.setEventListener(null);

        // Stopped is published only if playback was not idle and was not paused by onPause;
        // stopThen clears that paused flag before it calls this method.
        if (eventPublisher.getCurrentState() != PlayerState.Idle && !eventHandler.paused) {
            eventPublisher.forwardEvent(PlayerEvent.Stopped);
        }

        playbackPosition.reset();
        // With rendererItem cleared, the next onResume hides the cast overlay.
        rendererItem = null;
    }

    @Override
    public void onActivityStart() {
        final LibVLC libVlc = LibVlcProvider.getLibVlc(context);

        Dialog.setCallbacks(libVlc, dialogCallbacks);
    }

    @Override
    public void onActivityStop() {
        final LibVLC libVlc = LibVlcProvider.getLibVlc(context);
        Dialog.setCallbacks(libVlc, null);
    }

    public final void releaseVout(final MediaPlayer player) {
        final IVLCVout vout = player.getVLCVout();
        // Views are detached only on a live player, but the layout callback and the activity
        // surface are removed in both cases.
        if (!player.isReleased()) {
            vout.detachViews();
        }
        vout.removeCallback(vlcOutput);

        service.runOnActivity(view -> view.removeVideoSurface(surfaceId, null));
    }

    @Override
    public void release() {
        super.release();

        // Unsubscribe from preference events
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ProgramManager.getInstance().playCommand.observers.remove(vlcOutput.observer);
            }
        });

        // Once the callbacks are cleared, LibVLC dialogs no longer reach this player.
        Dialog.setCallbacks(LibVlcProvider.getLibVlc(context), null);
    }

    /**
     * delta is a fraction of the system maximum. The effective level is the stream volume plus any
     * VLC volume above 100, expressed in stream steps. Stream 15 of 15 with VLC at 140 counts as
     * 15 + 40*15/100 = 21.
     */
    @Override
    public boolean setVolume(float delta) {
        final MediaPlayer player = mediaPlayerRef.get();
        if (player == null) {
            return false;
        }

        // Returns false when there is no player or no AudioManager, without changing anything.
        final AudioManager manager = getAudioManager();
        if (manager == null) {
            return false;
        }
        final int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

        float currentMaxVolume = player.getVolume();

        if (currentMaxVolume > 100) {
            currentVolume += (currentMaxVolume - 100) * maxVolume / 100;
        }

        float newVolume = currentVolume + delta * maxVolume;

        // systemOverloaded means this step would carry a level still inside the system range past
        // its maximum. Such a step is capped at the maximum (factor 1), so entering the boost
        // takes a further call. Example with a max of 15: a level of 14 plus two steps gives 16;
        // the result is clamped to 15, VLC is set to 100, and false is returned.
        boolean setMax = Float.compare(newVolume, maxVolume) > 0;

        final boolean systemOverloaded =  Float.compare(currentVolume, maxVolume) < 0
                && setMax;

        // From a level already at or above the maximum, the cap doubles. Example: level 21 plus
        // one step gives 22, so VLC is set to round(2200/15) = 147.
        final int factor = setMax && !systemOverloaded ? 2 : 1;

        // Apply overload factor
        newVolume = Math.min(Math.max(newVolume, 0), factor * maxVolume);

        final int percents;
        int iNewVolume = Math.round(newVolume);

        // Within the system range, only the stream volume changes. When the first set does not
        // take, it is retried with the system volume UI shown.
        if (iNewVolume <= maxVolume) {
            if (iNewVolume != manager.getStreamVolume(AudioManager.STREAM_MUSIC)) {

                try {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, iNewVolume, 0);

                    if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) != iNewVolume) {
                        manager.setStreamVolume(AudioManager.STREAM_MUSIC, iNewVolume,
                                AudioManager.FLAG_SHOW_UI);
                    }
                } catch (SecurityException ignored) {
                }
                iNewVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // Any boost is removed once the level is back inside the system range.
            player.setVolume(100);
            percents = Math.round(iNewVolume * 100f / maxVolume);
        } else {
            // Above the system range, the stream stays at its maximum and the boost goes to VLC as
            // a percentage.
            percents = Math.round(iNewVolume * 100f / maxVolume);
            player.setVolume(percents);
        }

        service.runOnActivity(playerView -> playerView.getControllerCallbacks().showVolumeOverlay(percents));
        // Returns false only when the step was capped at the system maximum.
        return !systemOverloaded;
    }

    /**
     * Stops the player and releases it, then runs the given action.
     */
    @Override
    public void stopThen(final Runnable runAfterStop) {
        // The delayed stop from onPause must not fire after this stop.
        messageQueue.cancelMessage(PlayerMessage.FORCE_PAUSE);

        // Clearing paused ensures resetPlayer publishes Stopped unless playback is already idle.
        eventHandler.setPaused(false);

        MediaPlayer mediaPlayer = mediaPlayerRef.get();

        if (mediaPlayer == null) {
            if (runAfterStop != null) {
                runAfterStop.run();
            }
            return;
        }

        // Only the caller whose compareAndSet succeeds releases this player. A caller that loses
        // still has its action run, but at once.
        if (!mediaPlayerRef.compareAndSet(mediaPlayer, null)) {
            if (runAfterStop != null) {
                runAfterStop.run();
            }
            return;
        }

        resetPlayer(mediaPlayer);

        // Here the action is handed to PlayerReleaseTask along with the detached player instead
        // of being run directly.
        messageQueue.postTask(PlayerMessage.RELEASE, new PlayerReleaseTask(this, mediaPlayer, runAfterStop));
    }

    @Override
    public void increaseVolume() {
        final AudioManager manager = getAudioManager();
        if (manager == null) {
            return;
        }

        final int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // One system step up; see decreaseVolume.
        VlcPlayer.this.setVolume(1f / maxVolume);
    }

    @Override
    public void createCastPlayer() {
    }

    public final MediaPlayer getMediaPlayer() {
        return mediaPlayerRef.get();
    }

    @Override
    public void attachView(VideoPlayerView view) {
        vlcOutput.playerView = view;
        // Without a view, both the video surface and the subtitle surface are cleared.
        if (view == null) {
            vlcOutput.setSurfaceView(null);
            vlcOutput.secondSurfaceView = null;
        } else {
            vlcOutput.secondSurfaceView = view.getSubtitlesSurface();
        }
    }

    public int surfaceId;

    @Override
    public void selectTrack(int track, int id) {
        final MediaPlayer player = getMediaPlayer();

        final MediaPlayer.TrackDescription[] spuTracks;

        // track is unused; id is an index into getSpuTracks() and is mapped to that entry's VLC
        // track id. An index past the end is ignored.
        if (player != null && (spuTracks = player.getSpuTracks()) != null && id < spuTracks.length) {
            player.setSpuTrack(spuTracks[id].id);
        }
    }

    @Override
    public void selectTrackThen(int track, int id, Runnable then) {
        MediaPlayer player = getMediaPlayer();
        // then runs only when the audio track actually changed.
        if (player != null && selectAudioTrack(id, player) && then != null) {
            then.run();
        }
    }

    @Override
    public void seekToPosition(final long positionMillis) {
        final MediaPlayer player = getMediaPlayer();
        if (player != null) {
            player.setTime(positionMillis);
        }
    }

    @Override
    public boolean onSeekRequested(PlaybackController.SeekState seekState) {
        return false;
    }

    @Override
    public PlaybackPosition getPositionSource() {
        return playbackPosition;
    }

    @Override
    public List<String> getAudioTracks() {
        final MediaPlayer player = getMediaPlayer();
        if (player == null) {
            return Collections.emptyList();
        }

        // Names follow the order of Utils.getAudioTrackList, so a position in this list is the
        // index that selectAudioTrack expects.
        final List<MediaPlayer.TrackDescription> tracks = Utils.getAudioTrackList(player);
        final List<String> names = new ArrayList<>();

        for (MediaPlayer.TrackDescription description : tracks) {
            names.add(description.name);
        }

        return names;
    }

    @Override
    public List<String> getSubtitleTracks() {
        // Do not support subtitles for Chromecast.
        if (isConnected()) {
            return Collections.emptyList();
        }

        final MediaPlayer player = getMediaPlayer();
        if (player == null) {
            return Collections.emptyList();
        }

        final MediaPlayer.TrackDescription[] tracks = player.getSpuTracks();
        if (tracks == null) {
            return Collections.emptyList();
        }

        final List<String> names = new ArrayList<>();

        for (MediaPlayer.TrackDescription description : tracks) {
            names.add(description.name);
        }
        return names;
    }

    @Override
    public boolean isIdle() {
        // Idle requires an idle local state and, while casting, an idle cast player as well.
        return getPlaybackState() == PlayerState.Idle
                && (!isConnected() || super.isIdle());
    }

    @Override
    public boolean isBuffering() {
        return getPlaybackState() == PlayerState.Loading &&
                (!isConnected() || super.isBuffering());
    }

    @Override
    public boolean isPaused() {
        if (isConnected()) {
            return super.isPaused();
        } else {
            return getPlaybackState() == PlayerState.Paused;
        }
    }

    @Override
    public boolean isReady() {
        if (isConnected()) {
            return super.isReady();
        }

        return getPlaybackState().isPlayingOrShowing();
    }

    @Override
    public boolean canSeek() {
        // Seeking is offered only for local playback.
        return !isConnected();
    }

    /**
     * Only the video output is released here; the player stays in mediaPlayerRef so onStart can
     * attach it again.
     */
    @Override
    public void onStop() {
        final MediaPlayer player = mediaPlayerRef.get();
        if (player != null) {
            releaseVout(player);
        }
    }

    @Override
    public void onDetach() {
        // While casting, detaching leaves the session and playback running.
        if (!isConnected()) {
            // reconnectPending is set before the stop, then the current session is cleared.
            eventPublisher.reconnectPending = true;
            stopWith(null);
            service.setCurrentSession(null);
        }
    }

    @Override
    public void onSurfaceReady() {
        vlcOutput.resetLayout(true);
    }

    @Override
    public void onStart() {
        final MediaPlayer player = mediaPlayerRef.get();

        // Without a player there is nothing to attach to the activity.
        if (player == null) {
            return;
        }

        final VlcStartConsumer startConsumer = new VlcStartConsumer(this, player, null);

        service.runOnActivity(startConsumer);
    }

    /**
     * A non-null value shows the cast overlay in onResume; resetPlayer clears it.
     */
    public RendererItem rendererItem;

    @Override
    public void onResume() {
        final PlayCommand command = service.currentSession();
        // A delayed stop scheduled by onPause must not hit the player started now.
        messageQueue.cancelMessage(PlayerMessage.FORCE_PAUSE);

        if (command != null) {
            // Starting is split across two queued tasks: START updates the codec and cast overlay
            // and posts ACQUIRE_AND_START. Clearing sizeApplied makes the layout apply its size
            // again.
            messageQueue.postTask(PlayerMessage.START, new PlayerTask() {
                @Override
                public void run(PlaybackController controller) {
                    messageQueue.postTask(PlayerMessage.ACQUIRE_AND_START, new PlayerStarter(VlcPlayer.this));

                    service.runOnActivity(playerView -> {
                        VideoPlayerView.ControllerCallbacks c = playerView.getControllerCallbacks();
                        c.setCodec(getVideoOutput());
                        c.setCastOverlayVisible(rendererItem != null);
                    });

                    vlcOutput.sizeApplied = false;
                }
            });
        }
    }

    private void setupSpu(PlayCommand command) {
        // -1 means no subtitle track was requested.
        if (command.request.videoOptions.subtitlesTrack != -1) {
            messageQueue.postTask(PlayerMessage.SETUP_SPU, new PlayerTask() {
                @Override
                public void run(PlaybackController controller) {
                    if (command.request.videoOptions.subtitlesTrack != -1) {
                        selectTrack(0, command.request.videoOptions.subtitlesTrack);
                    }
                }
            });
        }
    }

    /**
     * track is an index into Utils.getAudioTrackList. Returns true only when the player's audio
     * track was changed; an index that is out of range, or one whose id is already selected,
     * returns false.
     */
    public static boolean selectAudioTrack(int track, MediaPlayer player) {
        final List<MediaPlayer.TrackDescription> tracks = Utils.getAudioTrackList(player);
        if (track < tracks.size()) {
            final int id = tracks.get(track).id;

            if (player.getAudioTrack() != id) {
                player.setAudioTrack(id);
                return true;
            }
        }
        return false;
    }

    private void setupAudio(PlayCommand command) {
        // -1 means no audio track was requested.
        if (command.request.videoOptions.audioTrack == -1) {
            return;
        }
        messageQueue.postTask(PlayerMessage.SETUP_AUDIO, new PlayerTask() {
            @Override
            public void run(PlaybackController controller) {
                // The player is read when the task runs, not when it is posted.
                final MediaPlayer player = getMediaPlayer();

                if (command != null) {
                    final int audioTrack = command.request.videoOptions.audioTrack;
                    if (audioTrack != -1 && player != null) {
                        selectAudioTrack(audioTrack, player);
                    }
                }
            }
        });
    }

    @Override
    public void onEvent(PlayerEvent event) {
        final PlayCommand command = service.currentSession();

        // Events are told apart by their ordinal.
        switch (event.ordinal()) {
            case 0:
                if (command != null) {
                    setupAudio(command);
                }
                break;
            case 1:
                if (command != null) {
                    setupSpu(command);
                }
                break;
            // This event also cancels the delayed stop posted by onPause.
            case 5:
                messageQueue.cancelMessage(PlayerMessage.FORCE_PAUSE);
                break;
            case 13:
                service.applyPendingResume();
                break;
            // This event releases the video output the same way onStop does.
            case 15: {
                final MediaPlayer player = mediaPlayerRef.get();
                if (player != null) {
                    releaseVout(player);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public VideoOptions.Codec getVideoOutput() {
        final MediaPlayer player = getMediaPlayer();
        if (player == null) {
            return null;
        }

        // Assumes the media was set by LoadMediaTask. The reference obtained here is released
        // right after its decoding flag is read.
        final IptvMedia media = (IptvMedia) player.getMedia();
        if (media == null) {
            return null;
        }

        final boolean enabled = media.hardwareDecoding;
        media.release();

        return enabled ? VideoOptions.Codec.HARDWARE_PLUS : VideoOptions.Codec.SOFTWARE;
    }

    @Override
    public void onPlay() {

        final MediaPlayer player = getMediaPlayer();

        // A length of zero or less marks media with no known length, such as a live stream.
        if (player != null && player.getLength() <= 0) {

            final ScheduleSource favorite = ProgramManager.getInstance().scheduleData.getValue();
            // Media of unknown length with a scheduled command is restarted in full through
            // onResume instead of being resumed.
            if (favorite != null && favorite.command != null) {
                onResume();
                return;
            }
        }

        if (isConnected()) {
            MainThread.runOnMainThread(new PlayRunnable(this));
            return;
        }

        if (player == null) {
            onResume();
            return;
        }

        // Paused media of unknown length cannot resume where it stopped, so it is stopped and
        // started again with reconnectPending set.
        if (isPaused() && player.getLength() <= 0) {

            eventPublisher.reconnectPending = true;

            player.stop();

            onResume();
            return;
        }

        // Media with a known length resumes in place.
        player.play();
    }

    @Override
    public void onPause() {
        if (isConnected()) {
            MainThread.runOnMainThread(new PauseRunnable(this));
            return;
        }

        final MediaPlayer mediaPlayer = getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.pause();

        // Media without a known length is stopped if it still plays shortly after pause().
        if (mediaPlayer.getLength() > 0) {
            return;
        }

        // Marks the pause for eventHandler and publishes Paused directly instead of waiting for
        // the player to report it.
        eventHandler.paused = true;

        eventHandler.stateListener.onEvent(PlayerEvent.Paused);
        // After 100 ms the player is stopped if it is still playing. stopThen and one of the
        // events in onEvent cancel this.
        messageQueue.postTaskDelayed(PlayerMessage.FORCE_PAUSE, new PlayerTask() {
            @Override
            public void run(PlaybackController controller) {
                final MediaPlayer vlcPlayer = getMediaPlayer();
                if (vlcPlayer == null) {
                    return;
                }
                if (vlcPlayer.isPlaying()) {
                    vlcPlayer.stop();
                }
            }
        }, 100L);
    }

    @Override
    public void setAspectRatio(VideoOptions.AspectRatio aspectRatio) {
        // The layout is recomputed only when the value actually changes; setScale does the same.
        if (vlcOutput.aspectMode != aspectRatio) {
            vlcOutput.aspectMode = aspectRatio;
            vlcOutput.resetLayout(true);
        }
    }

    @Override
    public void setScale(float scale) {
        if (vlcOutput.scale != scale) {
            vlcOutput.scale = scale;
            vlcOutput.resetLayout(true);
        }
    }

    @Override
    public void setVideoFormat(final PlaybackController.VideoFormat geometry) {
        // Applied on the queue with the player current at that time; without a player the format
        // is dropped.
        messageQueue.postTask(PlayerMessage.SETUP_GEOMETRY, new PlayerTask() {
            @Override
            public void run(PlaybackController controller) {
                final MediaPlayer player = getMediaPlayer();
                if (player != null) {
                    player.setAspectRatio(geometry.aspectRatio);
                    // A scale of 1 is passed as 0, which lets VLC fit the video itself.
                    player.setScale(Float.compare(1.0F, geometry.scale) != 0 ? geometry.scale : 0.0F);
                    final IVLCVout vlcVout = player.getVLCVout();
                    // The window size is sent to the VLC output together with aspect ratio and
                    // scale.
                    vlcVout.setWindowSize(geometry.width, geometry.height);
                }
            }
        });
    }

    /**
     * The old media loses its listener, is detached and then released. The new media is set on the
     * player, and the caller's reference is released afterwards. mediaChanging is false only for
     * the same URI, or when both media are null; for example, passing null while media is attached
     * sets it to true.
     */
    public static void attachMedia(final VlcPlayer player, final MediaPlayer mediaPlayer, final Media media) {
        final Media oldMedia = mediaPlayer.getMedia();
        if (oldMedia != null) {
            oldMedia.setEventListener(null);
            mediaPlayer.setMedia(null);
            oldMedia.release();
        }
        if (media != null) {
            mediaPlayer.setMedia(media);
            media.release();
        }

        boolean sameSource = false;
        if (oldMedia == null) {
            if (media == null) {
                sameSource = true;
            }
        } else if (media != null) {
            sameSource = oldMedia.getUri().equals(media.getUri());
        }
        player.eventHandler.mediaChanging = !sameSource;
    }

    /**
     * Instance initializers run after the superclass constructor, so context is already set for
     * the layout below.
     */
    public VlcVideoLayout vlcOutput = new VlcVideoLayout(this);

    /** MediaPlayer that applies video track changes through the player's message queue. */
    public class VideoTrackMediaPlayer extends MediaPlayer {
        /**
         * Built on the same LibVLC instance as the rest of this player.
         */
        public VideoTrackMediaPlayer() {
            super(LibVlcProvider.getLibVlc(VlcPlayer.this.context));
        }

        @Override
        public void setVideoTrackEnabled(final boolean enabled) {
            // The change is queued on the service's current player and skipped if this player is
            // released before the task runs.
            final PlayerHandler rc = service.getPlayer().messageQueue;
            rc.postTask(PlayerMessage.VIDEO_TRACK_ENABLED, new PlayerTask() {
                @Override
                public void run(PlaybackController controller) {
                    if (!isReleased()) {
                        VideoTrackMediaPlayer.super.setVideoTrackEnabled(enabled);
                    }
                }
            });
        }
    }

    /**
     * Loading is skipped when there is no player, the player is released, or there is no current
     * session.
     */
    public class LoadMediaTask implements Runnable, PlayerTask {
        @Override
        public void run() {
            messageQueue.postTask(PlayerMessage.LOAD, this);
        }

        @Override
        public void run(PlaybackController controller) {
            final MediaPlayer player = getMediaPlayer();
            final PlayCommand command = VlcPlayer.this.service.currentSession();

            if (player == null || player.isReleased() || command == null) {
                return;
            }

            final boolean casting = ChromecastService.getInstance(context).castConnected;
            // Catch-up rules are applied with the pending resume state and the cast connection
            // before the media is built.
            final PlayCommand commandToUse = CatchupHelper.applyCatchup(command, service.pendingResume, casting);

            final IptvMedia media = new IptvMedia(LibVlcProvider.getLibVlc(context), context, commandToUse);
            final String userAgent = commandToUse.request.userAgent;
            final LibVLC libVLC = LibVlcProvider.getLibVlc(VlcPlayer.this.service);

            // User agent and referrer are set on the shared LibVLC instance before the media is
            // attached; a null referrer is sent as an empty string.
            libVLC.setUserAgent(userAgent, userAgent);

            String referrer = commandToUse.request.httpReferer;
            if (referrer == null) {
                referrer = "";
            }
            libVLC.setHttpReferer(referrer);

            attachMedia(VlcPlayer.this, player, media);

            // The start position is applied after play() starts; -1 means none was requested.
            player.play();

            // Start from the requested position
            if (commandToUse.startPosition != -1) {
                player.setTime(commandToUse.startPosition);
            }

            // The codec shown in the controls comes from the decoding choice of the media just
            // built.
            final VideoOptions.Codec videoOutput = media.hardwareDecoding
                    ? VideoOptions.Codec.HARDWARE_PLUS : VideoOptions.Codec.SOFTWARE;

            service.runOnActivity(playerView -> {
                VideoPlayerView.ControllerCallbacks d = playerView.getControllerCallbacks();
                d.setCodec(videoOutput);
            });
        }
    }
}
