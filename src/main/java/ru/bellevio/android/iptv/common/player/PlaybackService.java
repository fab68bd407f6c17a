/*
 * Keeps one PlaybackController at a time and swaps it between a hardware MediaPlayerController, a
 * VlcPlayer and a ChromecastPlayer, based on the chosen codec and whether a cast connection
 * exists. switchPlayer and getVlcPlayer install new players through setPlayer. setPlayer releases
 * the old player, attaches the live VideoPlayerView and chains the service's ListenerDispatcher
 * onto the new player's event publisher. The service also listens on that dispatcher, so its
 * events drive audio focus and notification refreshes. Before a player change or cast transition,
 * prepareResume captures position and pause state into pendingResume, and applyPendingResume
 * restores it later. Cast session callbacks, notification actions from onStartCommand and audio
 * focus changes all feed these same methods, while player work is posted to the player's
 * messageQueue.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import app.core.ProgramManager;
import app.catchup.CatchupParams;
import app.chromecast.NoOpCastListener;
import app.cast.player.CastLauncher;
import app.cast.player.ChromecastPlayer;
import app.playlist.db.ChannelStore;
import app.core.playback.HwDecoderErrorConsumer;
import app.core.playback.ChromecastListenerRemover;
import app.core.playback.CatchupShiftRunnable;
import app.core.playback.PlaybackController;
import app.core.playback.PlaybackNotifier;
import app.core.playback.PlaybackPosition;
import app.core.playback.CodecSwitchTask;
import app.core.playback.PlayerMessage;
import app.core.playback.PlayerTask;
import app.core.playback.StartPlaybackRunnable;
import app.core.playback.VideoPlayerView;
import app.player.channels.ChannelListAdapter;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import e.a.a.a.a.l0.state.ListenerDispatcher;
import e.a.a.a.a.l0.state.OneShotListener;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;
import app.player.video.MediaPlayerController;
import app.core.playback.state.ScheduleSource;
import app.core.settings.ProgramLiveData;
import app.player.vlc.CastRendererManager;
import app.player.vlc.PlayerStarter;
import app.player.vlc.VlcPlayer;
import app.core.util.AppPrefs;
import app.core.util.MainThread;
import app.core.epg.ProgramSpan;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, PlayerListener {
    public static final String TAG = PlaybackService.class.getSimpleName();
    /**
     * Shared by every instance of the service; started once when the class loads, so
     * backgroundLooper() can hand out its looper from onCreate.
     */
    public static final HandlerThread backgroundThread = new HandlerThread("PlaybackBackgroundThread");

    static {
        backgroundThread.start();
    }

    /**
     * True between onSessionStarted and onSessionEnded; while set, focus changes are ignored,
     * focus is neither requested nor abandoned, and onUnbind keeps the service alive.
     */
    public AtomicBoolean castSessionActive = new AtomicBoolean();
    /**
     * Cleared by the STOP action; onUnbind stops the service only when this is false and no cast
     * session is active.
     */
    public AtomicBoolean clientBound = new AtomicBoolean();

    public PlaybackController player;
    /**
     * Filled by prepareResume and consumed once by applyPendingResume; also cleared on a Stopped
     * event, when the current activity is destroyed and when cast media loads for the current
     * command.
     */
    public PlaybackPosition pendingResume;
    public AudioManager audioManager;
    public PlaybackNotifier notifier;
    // When set, the playback position is not saved
    public boolean released;

    public ActivityCallbacks activityCallbacks = new ActivityCallbacks();
    @Nullable
    public volatile VideoPlayerView activity;

    /**
     * setPlayer adds this dispatcher to every new player's publisher, and onCreate registers the
     * service in it, so player events reach the service and any added listeners.
     */
    public final ListenerDispatcher listeners = new ListenerDispatcher();
    /**
     * Null means no focus-loss pause is pending; TRUE means the player was ready when focus was
     * lost and is resumed on regain; FALSE means it was not ready.
     */
    public AtomicReference<Boolean> resumeAfterFocusLoss = new AtomicReference<>(null);

    public final CastListener castListener = new CastListener();
    /**
     * onSessionStarting and onSessionEnding record whether the player was idle, and
     * onSessionStarted and onSessionEnded use that to decide how playback moves to or from the
     * cast device.
     */
    public SessionManagerListener<Session> castSessionListener = new NoOpCastListener() {

        @Nullable
        public Boolean idleBeforeCast;

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            castSessionActive.set(true);

            // An idle player had nothing to move, so the media the receiver is already playing is
            // adopted instead.
            if (Boolean.TRUE.equals(idleBeforeCast)) {
                CastListener listener = castListener;
                RemoteMediaClient sessionContext = ChromecastService.getInstance(PlaybackService.this).getRemoteMediaClient();
                if (sessionContext != null) {
                    MediaInfo mediaInfo = sessionContext.getMediaInfo();
                    if (mediaInfo != null) {
                        listener.loadMedia(sessionContext, mediaInfo);
                    } else {
                        // Wait until the remote client has the media
                        MediaQueue mediaQueue = sessionContext.getMediaQueue();
                        // CastListener.itemsReloaded() unregisters itself once it runs, so it fires
                        // at most once per registration.
                        listener.castStarted.set(false);
                        mediaQueue.registerCallback(listener);
                    }
                }
            } else {
                // Otherwise the position is saved and playback restarts with the codec chosen for
                // a cast connection, which switchPlayer maps to ChromecastPlayer or VLC.
                prepareResume();
                startPlayback(PlaybackService.this, getCodec(), false);
            }

            player.eventPublisher.onEvent(PlayerEvent.ChromecastSessionStart);

            idleBeforeCast = null;
            notifier.scheduleUpdate();
        }

        @Override
        public void onSessionEnding(Session session) {
            prepareResume();
            // The position is saved first, then whether the player was idle is remembered.
            idleBeforeCast = player.isIdle();
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            castSessionActive.set(false);

            player.eventPublisher.onEvent(PlayerEvent.ChromecastSessionEnd);

            // Only a player that was active before the end (FALSE) is moved back to local
            // playback; TRUE or null just rebuilds a local player for the current codec.
            if (Boolean.FALSE.equals(idleBeforeCast)) {
                if (activity != null) {
                    // Switch to embedded player only if app is in active state
                    startPlayback(PlaybackService.this, getCodec(), false);
                } else {
                    // With no activity, the cast player is stopped and a local player is installed
                    // without starting the stream.
                    player.stopWith(null);
                    playCurrent();
                }
            } else {
                playCurrent();
            }

            idleBeforeCast = null;
            notifier.scheduleUpdate();
        }

        @Override
        public void onSessionStarting(Session session) {
            // A missing player counts as idle.
            idleBeforeCast = player == null || player.isIdle();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Start service playback on background thread, linked with backgroundThread
        Handler handler = new Handler(backgroundLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Synchronized with getPlayer, so a caller on another thread cannot create a
                // second player while this first setup runs.
                synchronized (PlaybackService.this) {
                    // prepare the player once at startup
                    playCurrent();
                }

                return true;
            }
        });

        //noinspection ResultOfMethodCallIgnored
        handler.sendEmptyMessage(0);

        ChromecastService.getInstance(this).addListener(castSessionListener, true);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notifier = new PlaybackNotifier(this);
        listeners.listeners.addIfAbsent(this);
        // observeForever is used because a service has no lifecycle owner; the observer is removed
        // in onDestroy.
        ProgramManager.getInstance().scheduleData.observeForever(scheduleObserver);
    }

    @Override
    public void onDestroy() {
        ChromecastService.getInstance(this).removeListener(castSessionListener);

        // The service is being destroyed so we should stop playback
        player.stopWith(null);
        // Stopped first, then released, the same order setPlayer uses for a replaced player.
        player.release();

        // An icon load still running for the notification is cancelled and its reference cleared.
        AsyncTask task = notifier.iconTask;
        if (task != null) {
            task.cancel(true);
            notifier.iconTask = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        // The manual onChanged(null) that follows is needed because removeObserver alone leaves
        // streamObserver attached to the last ScheduleSource.
        ProgramManager.getInstance().scheduleData.removeObserver(scheduleObserver);
        // Also takes the stream observer off the current schedule source.
        scheduleObserver.onChanged(null);

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action string that names no ServiceAction makes valueOf throw here, before the try
        // block below.
        ServiceAction action = null;
        if (intent != null) {
            String command = intent.getAction();
            if (command != null) {
                action = ServiceAction.valueOf(command);
            }
        }

        String logId = action == null ? "N/A" : action.name();
        String.format("Id: [%s]. startId: [%d]", logId, startId);

        if (action != null) {
            // Any exception from the chosen action is logged and not rethrown.
            try {
                switch (action) {
                    case STOP:
                        // User pressed Stop, finish activity if visible
                        final VideoPlayerView a = activity;
                        if (a != null) {
                            a.finish();
                        }

                        // Clearing the flag lets onUnbind stop the service once the last client
                        // unbinds.
                        clientBound.set(false);
                        player.stopWith(null);
                        break;
                    case PLAY:
                        player.togglePlayback();
                        break;
                    case PAUSE:
                        player.stopPlayback();
                        break;
                    case PREV:
                        playAdjacentChannel(false);
                        break;
                    case NEXT:
                        playAdjacentChannel(true);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "onStartCommand: exception", e);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Playback and the service end only when no client is marked bound and no cast session is
        // running; otherwise playback goes on in the background.
        if (!clientBound.get() && !castSessionActive.get()) {
            player.stopWith(null);
            stopSelf();
        }

        // Returning false means onRebind is not called for later binds.
        return false;
    }

    public void removeListener(PlayerListener listener) {
        listeners.listeners.remove(listener);
    }

    public void addListener(PlayerListener listener) {
        listeners.listeners.addIfAbsent(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlaybackBinder();
    }

    @NonNull
    public synchronized PlaybackController getPlayer() {
        // Lazily installs a player for the current codec through playCurrent, so the result is
        // never null once playCurrent has run.
        if (player == null) {
            playCurrent();
        }

        return player;
    }

    public boolean isBound() {
        return clientBound.get();
    }

    public void runOnActivity(Consumer<VideoPlayerView> sink) {
        final VideoPlayerView a = activity;

        // Checked twice: here to avoid posting at all, and again on the main thread, because the
        // activity may have been cleared or begun finishing in between.
        if (a != null && !a.isFinishing()) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    VideoPlayerView a = activity;
                    if (a != null && !a.isFinishing()) {
                        sink.accept(a);
                    }
                }
            });
        }
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (castSessionActive.get()) return;

        // AudioManager gain constants are positive and loss constants negative, so any loss,
        // including transient and duck, takes the pause branch.
        if (focusChange > 0) {
            // Resumes only if the player was ready when focus was lost; togglePlayback is queued
            // on the player so it runs in order with other player tasks.
            if (Boolean.TRUE.equals(resumeAfterFocusLoss.get())) {
                player.messageQueue.postTaskNow(new PlayerTask() {
                    @Override
                    public void run(PlaybackController controller) {
                        controller.togglePlayback();
                    }
                });
            }

            // Cleared on every gain, so a later Stopped event abandons focus again.
            resumeAfterFocusLoss.set(null);
        } else {
            player.messageQueue.postTaskNow(new PlayerTask() {
                @Override
                public void run(PlaybackController controller) {
                    boolean ready = controller.isReady();
                    // Stored inside the queued task, so the value reflects the player's state when
                    // the queue reaches it.
                    resumeAfterFocusLoss.set(ready);

                    if (ready) {
                        controller.stopPlayback();
                        // The player is fully released on a permanent loss with VLC, or when
                        // getSeekDuration() is not positive. The position is saved first so it can
                        // be restored.
                        if ((controller instanceof VlcPlayer && (focusChange == AudioManager.AUDIOFOCUS_LOSS)) ||
                                controller.getSeekDuration() <= 0) {
                            prepareResume();
                            controller.stopAndRelease();
                        }
                    }
                }
            });
        }
    }

    /**
     * The request stays null when there is no adapter, the adapter returns -1, or no cursor row
     * exists; in that case nothing is played.
     */
    public final void playAdjacentChannel(boolean next) {
        ChannelListAdapter adapter = ProgramManager.getInstance().channelAdapter;
        PlaybackRequest request;
        if (adapter != null) {
            // The adapter selects a channel only when its playlist loads: steps go from the one
            // playing now.
            PlayCommand current = currentSession();
            // The adapter is first pointed at the current channel number, so next and previous are
            // computed relative to it.
            if (current != null) adapter.selectPosition(current.request.number);
            int position;
            if (next) {
                position = adapter.getNextIndex();
            } else {
                position = adapter.getPositionByNumber(adapter.previousPosition);
            }
            if (position != -1) {
                Cursor item = adapter.getItem(position);
                if (item != null) {
                    request = adapter.readChannel(adapter.category, adapter.favoritesOnly, item);
                } else {
                    request = null;
                }
            } else {
                request = null;
            }
        } else {
            request = null;
        }

        if (request != null) {
            // With a live activity, the command is built with its fragment manager and played
            // through the activity; otherwise the service plays it itself.
            VideoPlayerView a = activity;
            if (a != null) {
                PlayCommand command = PlayCommands.restoreCommand(this,
                    a.getControllerCallbacks().getSupportFragmentManager(), request);
                if (command != null) {
                    ((VideoActivity) a).play(command);
                }
            } else {
                PlayCommand command = PlayCommands.restoreCommand(this, null, request);
                // playCurrent=true also recreates the player for the command's codec if needed.
                ensurePlayer(command, true);
            }
        }
    }

    /**
     * Sets castStarted so a pending CastListener.itemsReloaded does not replace this explicit
     * request, then posts ChromecastListenerRemover to the main thread. Returns ProgramManager's
     * result, and the notification is refreshed only on success.
     */
    public boolean play(PlayCommand command) {
        CastListener listener = castListener;
        listener.castStarted.set(true);
        MainThread.runOnMainThread(new ChromecastListenerRemover(listener));
        boolean started = ProgramManager.getInstance().play(this, command);
        if (started) {
            notifier.scheduleUpdate();
        }

        return started;
    }

    /**
     * The old player is stopped only if a command is current, then detached and released before
     * the new one is set up. The field is assigned last, so during setUp and attachView it still
     * refers to the released old player.
     */
    public final void setPlayer(@NonNull PlaybackController newPlayer) {
        PlaybackController old = player;
        if (old != null) {
            if (currentSession() != null) {
                old.stopWith(null);
            }

            old.detachView();
            old.release();
        }

        newPlayer.setUp();

        VideoPlayerView a = activity;
        if (a != null && !a.isFinishing()) {
            newPlayer.attachView(a);
        }

        // addIfAbsent keeps the dispatcher from being registered twice on one publisher.
        newPlayer.eventPublisher.listeners.addIfAbsent(listeners);
        player = newPlayer;
    }

    public final boolean playCurrent() {
        // Returns true only when a new player object was installed.
        return switchPlayer(getCodec(), false);
    }

    public void ensurePlayer(@Nullable PlayCommand command, boolean playCurrent) {
        boolean playbackStarted = play(command);
        boolean playerRecreated = playCurrent ? playCurrent() : false;

        // Precedence groups this as started || recreated || (!ready && !paused), so a player
        // already ready or paused that was not replaced is not resumed.
        if (playbackStarted || playerRecreated || !player.isReady() && !player.isPaused()) {
            player.onResume();
        }
    }

    // Restores the position and the play/pause state remembered by prepareResume()
    public void applyPendingResume() {
        PlaybackPosition position = pendingResume;
        if (position == null) {
            return;
        }

        // May install a player through playCurrent if none exists yet.
        PlaybackController controller = getPlayer();
        Boolean ready;
        // A position of zero or less means none was saved, so only the play/pause state is applied
        // and readiness is read lazily below.
        if (Float.compare(position.position, 0.0F) > 0) {
            ready = controller.isReady();
            if (ready) {
                ScheduleSource source = ProgramManager.getInstance().scheduleData.getValue();
                CatchupParams catchupParams;
                long duration;
                if (source != null && (catchupParams = source.settings) != null) {
                    // For example, start 1000 and end 61000 give 60000, so a seek is allowed.
                    duration = catchupParams.end - catchupParams.start;
                } else {
                    duration = 0L;
                }
                // The catch-up window length is used when there is one, otherwise the player's own
                // seek duration; a seek happens only when the chosen value is positive, so a live
                // stream with neither is not seeked.
                if ((duration == 0L ? controller.getSeekDuration() : duration) > 0L) {
                    controller.seekTo(position.position, System.currentTimeMillis());
                }
            } else {
                // A player that is not ready cannot seek, so the position is stored on the current
                // command's startPosition instead.
                PlayCommand command = currentSession();
                if (command != null) {
                    command.startPosition = position.position;
                }
            }
        } else {
            ready = null;
        }

        if (position.paused != null) {
            if (ready == null) {
                ready = controller.isReady();
            }
            // Saved paused and now ready means pause; saved playing, not ready and not buffering
            // means start; a player that is already buffering is left alone.
            if (position.paused && ready) {
                controller.stopPlayback();
            } else if (!position.paused && !ready && !controller.isBuffering()) {
                controller.togglePlayback();
            }
        }

        // Cleared after one use, so a second call does nothing until prepareResume runs again.
        pendingResume = null;
    }

    // Remembers the current position and the play/pause state of the player
    public void prepareResume() {
        // Once set, nothing is saved and any earlier pendingResume is left unchanged.
        if (released) {
            return;
        }

        PlaybackPosition position = new PlaybackPosition();
        ScheduleSource source = ProgramManager.getInstance().scheduleData.getValue();
        long time;
        if (source != null) {
            CatchupParams catchupParams = source.settings;
            if (catchupParams != null) {
                // A live catch-up stores 0, which the check below treats as no position.
                if (catchupParams.isLive()) {
                    time = 0L;
                } else {
                    // The player position is relative to the catch-up start, so start is added
                    // to look up the schedule entry.
                    ProgramLiveData entry = source.updateProgress(player.getPosition() + catchupParams.start);
                    ProgramSpan program = entry.getCurrent();
                    if (program != null) {
                        long offset = entry.getProgress();
                        // getProgress is read as thousandths of the program: a program of 3600000
                        // ms at progress 250 gives 3600000 * 250 / 1000 = 900000.
                        time = program.getDuration() * offset / 1000L;
                    } else {
                        time = -1L;
                    }
                }
            } else {
                time = -1L;
            }
        } else {
            time = -1L;
        }

        // -1 means no schedule-based time was found; only a seekable player then supplies its raw
        // position.
        if (time == -1L && player.getSeekDuration() > 0L) {
            time = player.getPosition();
        }

        boolean hasPosition = false;
        // Zero or negative leaves position unset, so a live stream remembers only its pause state.
        if (time > 0L) {
            position.position = time;
            hasPosition = true;
        }

        boolean keep;
        // Paused keeps paused=true. A player neither ready nor buffering is kept only with a
        // position, and paused stays null so applyPendingResume won't toggle it. Ready or
        // buffering keeps paused=false.
        if (player.isPaused()) {
            position.paused = true;
            keep = true;
        } else if (!player.isReady() && !player.isBuffering()) {
            keep = hasPosition;
        } else {
            position.paused = false;
            keep = true;
        }

        // When nothing is kept, the earlier pendingResume is not overwritten.
        if (keep) {
            pendingResume = position;
        }
    }

    @Nullable
    public PlayCommand currentSession() {
        return ProgramManager.getInstance().getCurrentCommand();
    }

    /**
     * Publishes the command as the current one, or none with null.
     */
    public void setCurrentSession(@Nullable PlayCommand command) {
        ProgramManager.getInstance().publishCommand(command);
    }

    /**
     * One instance, registered with scheduleData in onCreate and removed in onDestroy.
     */
    public final Observer<? super ScheduleSource> scheduleObserver = new ScheduleObserver();

    /**
     * Moves streamObserver from the previous ScheduleSource to the new one, so only the current
     * source is watched; onChanged(null) detaches it entirely.
     */
    public class ScheduleObserver implements Observer<ScheduleSource> {

        @Nullable
        public ScheduleSource source;

        public Observer<ProgramSpan> streamObserver = new Observer<ProgramSpan>() {
            @Override
            public void onChanged(ProgramSpan schedule) {
                if (schedule == null) return;

                try {
                    CatchupParams catchupParams = source.settings;
                    // Only when the catch-up params report isFlussonicExpired and their start
                    // differs from the new schedule entry's start.
                    if (catchupParams != null && catchupParams.isFlussonicExpired() && catchupParams.start != schedule.start) {
                        // A player already at its start is left alone; otherwise it is stopped and
                        // CatchupShiftRunnable runs with the current params.
                        if (!getPlayer().isAtStart()) {
                            getPlayer().stopWith(new CatchupShiftRunnable(PlaybackService.this, catchupParams));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping flussonic", e);
                }
            }
        };

        @Override
        public void onChanged(ScheduleSource schedule) {
            if (source != null) {
                source.removeObserver(streamObserver);
            }

            source = schedule;

            if (schedule != null) {
                schedule.addObserver(streamObserver);
            }
        }
    }

    @Override
    public void onEvent(PlayerEvent event) {
        // The first switch handles audio focus and the second refreshes the notification; an event
        // can hit both.
        switch (event) {
            // Stopped drops the saved resume state and falls through to abandon focus. While a
            // focus-loss resume is pending, focus is kept so the later gain can resume.
            case Stopped:
                pendingResume = null;
                if (resumeAfterFocusLoss.get() != null) break;

            case Error:
            case EndReached:
                if (audioManager != null && !castSessionActive.get()) {
                    audioManager.abandonAudioFocus(this);
                }
                break;
            case Playing:
                if (audioManager != null && !castSessionActive.get()) {
                    // Requested on every Playing event unless casting, as long-term focus on the
                    // music stream.
                    audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                }
                break;
        }

        // These events refresh the notification.
        switch (event) {
            case Playing:
            case Paused:
            case Stopped:
            case MediaChanged:
            case Error:
            case VisualPlaying:
                notifier.scheduleUpdate();
                break;
        }
    }

    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * Entry points for the player activity; each one ignores calls from an activity that is not
     * the current one, so an older instance cannot affect the newer one's player.
     */
    public class ActivityCallbacks {

        public final PlaybackService service = PlaybackService.this;

        /**
         * Runs the action on the player as the message of the lifecycle event, an
         * ACTIVITY_ constant of PlayerMessage.
         */
        public final void onActivityEvent(VideoPlayerView a, PlayerMessage event, PlayerTask action) {
            runOnPlayer(a, event, action);
        }

        public void onActivityDestroyed(VideoPlayerView a) {
            // A destroy from an older activity instance, arriving after a newer one attached, is
            // ignored.
            if (a != activity) return;

            player.detachView();
            pendingResume = null;
            activity = null;
        }

        public final void runOnPlayer(final VideoPlayerView a,
                                      PlayerMessage msg,
                                      final PlayerTask task) {
            // Checked when posting and again when the task runs, because the activity may change
            // before the queue reaches the task.
            if (a != activity) return;

            getPlayer().messageQueue
                .postTask(msg, new PlayerTask() {
                    @Override
                    public void run(PlaybackController controller) {
                        if (a == activity) {
                            task.run(controller);
                        }
                    }
                });
        }
    }

    public enum ServiceAction {
        PLAY, PAUSE, STOP, PREV, NEXT
    }

    /**
     * Registered on the remote MediaQueue when a cast session starts over an idle player. It
     * adopts the receiver's media into local state once.
     */
    public class CastListener extends MediaQueue.Callback {

        public final PlaybackService service = PlaybackService.this;

        public AtomicBoolean castStarted = new AtomicBoolean();

        @Override
        public void itemsReloaded() {
            // After play() has set castStarted, this callback does nothing until a cast session
            // registers it again.
            if (castStarted.get()) return;

            RemoteMediaClient sessionContext = ChromecastService.getInstance(PlaybackService.this).getRemoteMediaClient();
            if (sessionContext == null) return;

            MediaQueue mediaQueue = sessionContext.getMediaQueue();
            // Unregistered before loading, so later queue reloads do not repeat the adoption.
            mediaQueue.unregisterCallback(this);

            MediaInfo mediaInfo = sessionContext.getMediaInfo();
            if (mediaInfo != null) {
                loadMedia(sessionContext, mediaInfo);
            }
        }

        public final void loadMedia(@NonNull RemoteMediaClient sessionContext, @NonNull MediaInfo mediaInfo) {
            // A remote player that is idle has nothing to adopt.
            if (sessionContext.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) return;

            ChromecastService cast = ChromecastService.getInstance(PlaybackService.this);
            ChromecastService.PlaybackState state = cast.resolveMediaState(currentSession(), mediaInfo);

            // When resolveMediaState yields no channel, nothing changes. Otherwise the player is
            // switched to the resolved codec, the channel is played, and state events are posted
            // again.
            if (state.channel != null) {
                switchPlayer(state.codec, false);
                play(state.channel);
                player.postStateEvents();
            }
        }
    }

    /**
     * Runnable handed to the hardware and cast players. run() moves playback to VLC and, once
     * Playing fires for the same command, passes HwDecoderErrorConsumer to the activity.
     */
    public class PlayTask implements Runnable {

        public final boolean shouldPlay;

        public PlayTask(boolean shouldPlay) {
            this.shouldPlay = shouldPlay;
        }

        @Override
        public void run() {
            // The position is saved before getVlcPlayer may replace the player.
            prepareResume();

            // Replaces the current player with a VlcPlayer unless it already is one; this local
            // name shadows the field.
            VlcPlayer player = getVlcPlayer();
            player.messageQueue.postTask(PlayerMessage.ACQUIRE_AND_START,
                new PlayerStarter(player));

            PlayCommand command = currentSession();

            // Attached to the field's publisher, which after getVlcPlayer belongs to the VLC
            // player; the command captured above ensures a channel change in between is not
            // reported.
            new OneShotListener(PlaybackService.this.player.eventPublisher,
                PlayerEvent.Playing) {
                @Override
                protected void onCheck() {
                    // The software player now plays what the hardware one could not.
                    if (ProgramManager.getInstance().isCurrentCommand(command)) {
                        runOnActivity(new HwDecoderErrorConsumer(PlaybackService.this));
                    }
                }
            };
        }
    }

    /**
     * Passed to ChromecastPlayer as its PlayTask, and also receives the results of loading media
     * on the receiver.
     */
    public class CastStartTask extends PlayTask implements CastLauncher.CastEventListener {

        public CastStartTask(boolean shouldPlay) {
            super(shouldPlay);
        }

        @Override
        public void onMediaLoaded(PlayCommand command, RemoteMediaClient sessionContext) {
            if (ProgramManager.getInstance().isCurrentCommand(command)) {
                pendingResume = null;
            }
        }

        @Override
        public void onMediaLoadFailed(final PlayCommand command, CastDevice castDevice) {
            // Failures for a command that is no longer current are ignored.
            if (!ProgramManager.getInstance().isCurrentCommand(command)) return;

            ChromecastService cast = ChromecastService.getInstance(PlaybackService.this);
            // While cast is connected, a VLC renderer connection is tried; on success run()
            // switches to VLC. Without a connection, Error and then Stopped go out through the
            // dispatcher, and the service, registered there, clears pendingResume and abandons
            // focus.
            if (cast.castConnected) {
                CastRendererManager manager = CastRendererManager.getInstance(PlaybackService.this);
                manager.connectRenderer(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean connected) {
                        if (connected) {
                            CastStartTask.this.run();
                        } else {
                            listeners.onEvent(PlayerEvent.Error);
                            listeners.onEvent(PlayerEvent.Stopped);
                        }
                    }
                });
            } else {
                listeners.onEvent(PlayerEvent.Error);
                listeners.onEvent(PlayerEvent.Stopped);
            }
        }
    }

    public static void toggleCodec(final PlaybackService service, VideoOptions.Codec codec) {
        PlaybackController player = service.getPlayer();
        // Queued with a 100 ms delay under the TOGGLE_CODEC message rather than run at once.
        player.messageQueue.postTaskDelayed(PlayerMessage.TOGGLE_CODEC, new CodecSwitchTask(service, codec), 100L);
    }

    /**
     * Cast connected with HARDWARE or AUTO gives ChromecastPlayer, and not connected with HARDWARE
     * or AUTO gives MediaPlayerController. Any other codec gives VlcPlayer either way. Returns
     * true only when a new player object was installed.
     */
    public final boolean switchPlayer(VideoOptions.Codec codec, boolean playWhenReady) {
        boolean recreatePlayer;
        ChromecastService chromecast = ChromecastService.getInstance(this);
        if (chromecast.castConnected) {
            if (codec == VideoOptions.Codec.HARDWARE || codec == VideoOptions.Codec.AUTO) {
                CastStartTask task = new CastStartTask(playWhenReady);
                // Exact class equality, so a subclass instance is replaced too.
                recreatePlayer = player == null || !player.getClass().equals(ChromecastPlayer.class);
                if (recreatePlayer) {
                    setPlayer(new ChromecastPlayer(this, task));
                }
            } else {
                // VLC Player is used
                // Attach activity to Vlc player if needed
                PlaybackController current = player;
                // getVlcPlayer installs a new VlcPlayer when needed, so comparing it with
                // the previous player tells whether the player changed.
                recreatePlayer = getVlcPlayer() != current;
            }
        } else {
            if (codec == VideoOptions.Codec.HARDWARE || codec == VideoOptions.Codec.AUTO) {
                PlayTask task = new PlayTask(playWhenReady);
                recreatePlayer = player == null || !player.getClass().equals(MediaPlayerController.class);
                if (recreatePlayer) {
                    setPlayer(new MediaPlayerController(this, task));
                }
            } else {
                // VLC Player is used
                // Attach activity to Vlc player if needed
                PlaybackController current = player;
                // As in the cast branch, getVlcPlayer installs a new VlcPlayer when needed, so a
                // different reference means the player changed.
                recreatePlayer = getVlcPlayer() != current;
            }
        }

        return recreatePlayer;
    }

    public final VlcPlayer getVlcPlayer() {
        PlaybackController current = player;
        // Exact class match required; otherwise a new VlcPlayer is built and installed through
        // setPlayer, which releases the old player.
        if (current != null && VlcPlayer.class.equals(current.getClass())) {
            return (VlcPlayer) player;
        }

        VlcPlayer vlcPlayer = new VlcPlayer(this);
        setPlayer(vlcPlayer);
        return vlcPlayer;
    }

    public static void startPlayback(PlaybackService service, VideoOptions.Codec codec, boolean playWhenReady) {
        // The saved position is read now and handed to StartPlaybackRunnable, which is passed to
        // the current player's stopWith.
        PlaybackPosition position = service.pendingResume;
        service.player.stopWith(new StartPlaybackRunnable(service, codec, playWhenReady, position));
    }

    public static boolean playCurrentOf(PlaybackService service) {
        return service.playCurrent();
    }

    public static boolean ensurePlayerFor(PlaybackService service, VideoOptions.Codec codec, boolean playWhenReady) {
        return service.switchPlayer(codec, playWhenReady);
    }

    @NonNull
    public final VideoOptions.Codec getCodec() {
        // The current command's options choose the codec for cast or local playback through
        // pickCodec; with no command, the app's decode-mode setting is used.
        PlayCommand command = currentSession();
        if (command != null) {
            VideoOptions videoOptions = command.request.videoOptions;
            return videoOptions.pickCodec(ChromecastService.getInstance(this).castConnected);
        } else {
            return AppPrefs.getInstance(this).getDecodeMode();
        }
    }

    public final void changeCodec(VideoOptions.Codec codec) {
        PlayCommand command = currentSession();
        if (command == null) return;

        boolean castConnected = ChromecastService.getInstance(this).castConnected;

        VideoOptions videoOptions = command.request.videoOptions;
        // Nothing happens when the effective codec for the current target already matches.
        if (videoOptions.pickCodec(castConnected) == codec) return;

        // Only the field for the active target changes: chromecastCodec while casting, codec
        // otherwise. The matching column is then written for the command's dbUrl, and the new
        // codec is pushed to the activity's controls.
        if (castConnected) {
            videoOptions.chromecastCodec = codec;
        } else {
            videoOptions.codec = codec;
        }

        String column = castConnected ? "chromecast_codec" : "codec";
        new ChannelStore(this).updateIntColumn(command.request.dbUrl, column, codec.code);

        runOnActivity(new Consumer<VideoPlayerView>() {
            @Override
            public void accept(VideoPlayerView o) {
                o.getControllerCallbacks().setCodec(codec);
            }
        });
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper.
     */
    public static Looper backgroundLooper() {
        return backgroundThread.getLooper();
    }
}
