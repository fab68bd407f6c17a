/*
 * Abstract base for player back ends. It keeps the seek bookkeeping shared by all of them, while
 * subclasses implement the player operations. seekTo records a SeekState in an atomic reference
 * and forwards SeekStart. After 500 ms it runs a START_SEEK task on the background message queue,
 * which either rebuilds a catchup command, restarts an idle player or seeks in place. A
 * SeekListener added to eventPublisher clears the state and forwards SeekEnd when the seek
 * finishes. Until then, getSeekDuration and getPlaybackTime answer from the pending state rather
 * than from the player.
 */
package app.core.playback;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.ProgramManager;
import app.catchup.CatchupParams;
import app.core.epg.ProgramSpan;
import app.core.playback.state.ScheduleSource;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import app.core.playback.progress.PositionSource;
import app.core.playback.progress.SeekTracker;
import e.a.a.a.a.l0.state.AutoReconnectPlayer;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;
import app.strings.LogStrings;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

/**
 * Video player wrapper.
 */
public abstract class PlaybackController {

    /**
     * Added to the pending target in getPlaybackTime. The code shown never changes it from 0.
     */
    public int seekCount = 0;

    /**
     * Added to the position that getPosition returns; the remote seek keys set it around one
     * seekTo call.
     */
    public int seekOffset;

    /**
     * Pending seek. targetPosition holds the requested position and duration the getSeekDuration
     * base at creation. seekId is what the listener compares against.
     */
    public static class SeekState {
        public SeekListener listener;
        public long targetPosition;
        public long duration;
        public long seekId;

        public SeekState(long targetPosition, long duration, long seekId) {
            this.targetPosition = targetPosition;
            this.duration = duration;
            this.seekId = seekId;
        }
    }

    /**
     * New pending seek position or null, if seek is done.
     */
    public final AtomicReference<SeekState> seekState = new AtomicReference<>();

    /**
     * Each SeekState gets its own listener, tagged with that seek's id. It always removes itself
     * after a terminal event. It clears the shared state only if that state still has its id, so a
     * listener from an earlier seek that finishes late leaves a newer pending seek alone.
     */
    public class SeekListener implements PlayerListener {
        public final long seekId;

        public SeekListener(long seekId) {
            this.seekId = seekId;
        }

        @Override
        public void onEvent(PlayerEvent event) {
            // Only these events may finish a pending seek
            switch (event) {
                case Error:
                case EndReached:
                    break;
                // VisualPlaying ends the seek unless onSeekRequested claims it. The base
                // implementation never claims it.
                case VisualPlaying:
                    if (onSeekRequested(seekState.get())) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            eventPublisher.listeners.remove(this);

            final SeekState state = seekState.get();
            // A newer seekTo may have replaced the state, in which case only the listener removal
            // above takes effect.
            if (state != null && state.seekId == seekId) {
                seekState.set(null);
                // Resets the step tracker, so the next seek starts again from the first threshold.
                seekSteps.streak = 0;
                seekSteps.direction = SeekTracker.SeekDirection.UNKNOWN;
                seekSteps.lastPosition = -1L;
                seekSteps.lastStep = seekSteps.thresholds[0];
                eventPublisher.forwardEvent(PlayerEvent.SeekEnd);

                // The seek has finished, so any resume prepared for it is dropped.
                service.pendingResume = null;
            }
        }
    }

    /**
     * Seeks smartly, according to play state. Changes <code>pendingResume</code> if it's necessary.
     */
    public void seekTo(final long targetPosition, final long seekId) {
        // A target of -1 is ignored. Any other value, including 0 or a negative one, starts a seek.
        if (targetPosition == -1) {
           // Do nothing
        } else {
            // SeekStart is sent at once, even though the actual seek runs 500 ms later.
            eventPublisher.forwardEvent(PlayerEvent.SeekStart);

            // While a seek is pending, getSeekDuration returns its duration, so consecutive seeks
            // keep the same base.
            final SeekState t =
                    new SeekState(targetPosition, getSeekDuration(), seekId);
            t.listener = new SeekListener(t.seekId);
            // Replaces any earlier pending seek. Its listener, if already added, will no longer
            // match the stored id.
            seekState.set(t);
            seekSteps.advance(targetPosition);

            // postTaskDelayed first removes any queued START_SEEK. Several seeks inside 500 ms
            // therefore run only the last one, with its target.
            messageQueue.postTaskDelayed(PlayerMessage.START_SEEK, controller -> {
                final PlayCommand runningParams = ProgramManager.getInstance().getCurrentCommand();
                // Without a running command nothing is seeked.
                if (runningParams == null) {
                    return;
                }

                final long target = t.targetPosition;
                final ScheduleSource params = ProgramManager.getInstance().scheduleData.getValue();

                if (params != null && params.settings != null) {
                    boolean chromeConnected = ChromecastService.getInstance(context).castConnected;
                    // The seek id doubles as the upper bound of the catchup window and is passed
                    // to CatchupParams in that role.
                    final long until = t.seekId;

                    var catchupParams = params.settings;
                    PlayCommand newCommand = null;
                    if (catchupParams != null) {
                        final ProgramSpan span = params.liveData.getCurrent();

                        if (span != null) {
                            // The target is relative to the program start, e.g. start 1000 plus
                            // target 300 gives 1300. Positions beyond t.seekId build no command.
                            final long position = span.start + target;
                            if (position <= until) {
                                // Copies type, days, template and playlist URL, and replaces the
                                // bound, program start, position and program end.
                                catchupParams = new CatchupParams(catchupParams.type,
                                        catchupParams.days,
                                        catchupParams.template,
                                        catchupParams.playlistUrl,
                                        until,
                                        span.start,
                                        position,
                                        span.end
                                );

                                final PlaybackRequest request =
                                        params.command.request
                                                .withCatchup(catchupParams);

                                newCommand = new PlayCommand(Uri.parse(request.buildCatchupUrl(chromeConnected)),
                                        request);
                            }
                        }
                    }

                    if (newCommand != null) {
                        // Has catchup
                        if (!newCommand.isSameAs(ProgramManager.getInstance().getCurrentCommand())) {
                            eventPublisher.addListener(t.listener);
                            service.ensurePlayer(newCommand, false);
                        }
                    } else {
                        // Without a span, or with the position past the bound, Error and Stopped
                        // are reported. The listener is added after they are sent.
                        eventPublisher.forwardEvent(PlayerEvent.Error);
                        eventPublisher.forwardEvent(PlayerEvent.Stopped);
                        eventPublisher.addListener(t.listener);
                    }
                } else if (isIdle()) {
                    // An idle player restarts from the new start position instead of seeking in
                    // place.
                    eventPublisher.addListener(t.listener);
                    // The new start position goes on the running command, and restartPlayback then
                    // starts from it.
                    runningParams.startPosition = target;
                    eventPublisher.restartPlayback();
                } else {
                    eventPublisher.addListener(t.listener);
                    // A resume is prepared before the in-place seek.
                    service.prepareResume();
                    seekToPosition(target);
                }
            }, 500);
        }
    }

    /**
     * @return Returns duration suitable for new seek time calculations.
     */
    public final long getSeekDuration() {
        // A pending seek keeps the duration captured when it was created.
        final SeekState t = seekState.get();
        if (t != null) {
            return t.duration;
        }

        final var request = service.currentSession();
        if (request != null) {
            final CatchupParams options = request.request.catchupOptions;
            if (options != null) {
                final ScheduleSource params = ProgramManager.getInstance().scheduleData.getValue();

                if (params != null) {
                    // Catchup has fixed size
                    final ProgramSpan span = params.updateProgress(getPositionSource().getPosition() + options.position)
                            .getCurrent();

                    if (span != null) {
                        return span.end - span.start;
                    }
                }
            }
        }

        // Without catchup data, or when no program span is found, the player's own duration is
        // used.
        return getPositionSource().getDuration();
    }

    /**
     * @return Returns real current playback time relative to start time. Player time + catch up position.
     */
    public long getPlaybackTime() {
        final SeekState t = seekState.get();
        // During a seek the time is the pending target plus seekCount, so the display follows the
        // requested position before the player gets there.
        if (t != null) {
            return seekCount + t.targetPosition;
        } else {
            long time = getPositionSource().getPosition();
            // A player position of -1 is passed on as unknown.
            if (time == -1) {
                return -1;
            } else {
                final var command = service.currentSession();
                if (command != null && command.request.catchupOptions != null) {
                    // Catchup adds the offset of the catchup position from its start. Player time
                    // 50 with position 1300 and start 1000 gives 350.
                    time +=  command.request.catchupOptions.position - command.request.catchupOptions.start;
                }

                return time;
            }
        }
    }

    /**
     * @return The playback time plus seekOffset, as a seek target.
     */
    public long getPosition() {
        return getPlaybackTime() + seekOffset;
    }

    /**
     * Replays a fixed sequence of events followed by one state event, apparently so a new listener
     * can catch up with the player's state. Buffering wins over paused, and playing sends Playing
     * before VisualPlaying.
     */
    public void postStateEvents() {
        // Both flags are read before any event is forwarded, so listeners reacting to the events
        // cannot change the chosen state.
        var buffering = isBuffering();
        var paused = isPaused();
        eventPublisher.forwardEvent(PlayerEvent.Opening);
        eventPublisher.forwardEvent(PlayerEvent.MediaChanged);
        eventPublisher.forwardEvent(PlayerEvent.AudioOutputAttached);
        eventPublisher.forwardEvent(PlayerEvent.SubtitleOutputAttached);
        eventPublisher.forwardEvent(PlayerEvent.VideoOutputSelected);
        eventPublisher.forwardEvent(PlayerEvent.SeekableChanged);
        eventPublisher.forwardEvent(PlayerEvent.LengthChanged);

        final PlayerEvent state;
        if (buffering) {
            state = PlayerEvent.Buffering;
        } else if (paused) {
            state = PlayerEvent.Paused;
        } else {
            eventPublisher.forwardEvent(PlayerEvent.Playing);
            state = PlayerEvent.VisualPlaying;
        }
        eventPublisher.forwardEvent(state);
    }

    public AudioManager audioManager;

    /**
     * @return Audio manager.
     */
    public final AudioManager getAudioManager() {
        // The system service is looked up on first use and cached.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public abstract void release();

    public void attachView(VideoPlayerView playerView) {
    }

    public void detachView() {
    }

    public void onStart() {
    }

    public void onSurfaceReady() {
    }

    public void onStop() {
    }

    public void onActivityStart() {
    }

    public abstract void onPlay();

    public void stopPlayback() {
        // A resume is prepared before pausing.
        service.prepareResume();
        onPause();
    }

    /**
     * Ignored while buffering. Otherwise an idle player restarts and any other state calls onPlay().
     */
    public final void togglePlayback() {
        if (isBuffering()) {
            // Silently ignore.
            return;
        }

        if (isIdle()) {
            playNow();
        } else {
            onPlay();
        }
    }

    public final void playNow() {
        // Restarting from idle goes through onResume.
        onResume();
    }

    public abstract void onPause();

    public abstract void onResume();

    public final void stopWith(Runnable r) {
        // cancelSeek comes first so the pending seek ends, with SeekEnd, before the queue is
        // cleared and the player stops.
        cancelSeek();
        // Only background messages and immediate tasks are removed. Activity lifecycle messages
        // stay queued.
        messageQueue.cancelAll();

        stopThen(r);
    }

    public final void stopAndRelease() {
        // Passes null as the callback to stopThen.
        stopWith(null);
    }

    public abstract void decreaseVolume();

    public abstract void increaseVolume();

    public void onActivityStop() {
    }

    public void onDetach() {
    }

    public void setUp() {
    }

    public abstract boolean isIdle();

    public abstract boolean isReady();

    public abstract boolean isPaused();

    public boolean isSeeking() {
        return seekState.get() != null;
    }

    public boolean canSeek() {
        return true;
    }

    public final boolean isAtStart() {
        // A duration of zero or below counts as being at the start.
        return getPositionSource().getDuration() <= 0;
    }

    public abstract boolean isBuffering();

    public abstract List<String> getAudioTracks();

    public abstract List<String> getSubtitleTracks();

    public abstract PositionSource getPositionSource();

    public abstract void selectTrack(int type, int track);

    public abstract void selectTrackThen(int type, int track, Runnable runnable);

    public abstract void seekToPosition(long time);

    public void cancelSeek() {
        // A seek still in its 500 ms delay is dropped before it reaches the player.
        messageQueue.cancelMessage(PlayerMessage.START_SEEK);
        final var state = seekState.get();
        if (state != null) {
            final var listener = state.listener;
            if (listener != null) {
                // Error makes the listener remove itself and, if its id matches, reset the seek
                // steps and forward SeekEnd. Stopped falls under the listener's default case and
                // is ignored.
                listener.onEvent(PlayerEvent.Error);
                listener.onEvent(PlayerEvent.Stopped);
            }
        }
        // The state is cleared even if no listener matched.
        seekState.set(null);
    }

    /**
     * Returning true keeps the seek pending when VisualPlaying arrives.
     */
    public boolean onSeekRequested(SeekState state) {
        return false;
    }

    public abstract void setVideoFormat(VideoFormat format);

    public abstract void setAspectRatio(VideoOptions.AspectRatio ratio);

    public abstract void stopThen(Runnable r);

    public abstract boolean setVolume(float volume);

    public abstract void setScale(float scale);

    public abstract VideoOptions.Codec getVideoOutput();

    public static class VideoFormat {
        public float scale = 1.0f;
        public int width;
        public int height;
        public String aspectRatio;

        @NonNull
        @Override
        public String toString() {
            // Defaults print as "ar=null scale=1.0 size=0x0".
            return LogStrings.newBuilder("ar=")
                    .append(aspectRatio)
                    .append(" scale=")
                    .append(scale)
                    .append(" size=")
                    .append(width)
                    .append("x")
                    .append(height).toString();
        }
    }

    public final Context context;
    public final PlaybackService service;

    public final AutoReconnectPlayer eventPublisher;

    public PlaybackController(PlaybackService service) {
        this.service = service;
        // The service also serves as the Android context.
        this.context = service;

        this.eventPublisher = new AutoReconnectPlayer(service);
    }

    /**
     * Every PlayerTask of this controller runs on the service's background looper.
     */
    public final PlayerHandler messageQueue = new PlayerHandler(this, PlaybackService.backgroundLooper());

    public final SeekTracker seekSteps = new SeekTracker(new int[]{10000, 10, 30000, 20, 60000});

}
