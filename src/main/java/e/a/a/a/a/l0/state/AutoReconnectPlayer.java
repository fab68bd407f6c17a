/*
 * Tracks the internal player's state and answers an unexpected EndReached by restarting playback
 * instead of reporting the end. A reconnect sets reconnectPending, restarts through
 * PlaybackService and queues two messages on a background Handler: a retry after 2 s and a session
 * teardown after 100 s. While a reconnect is pending, intermediate events only update state and
 * are not passed to listeners. Playing or Error ends the reconnect.
 */
package e.a.a.a.a.l0.state;

import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.Observer;

import app.core.ProgramManager;
import app.catchup.CatchupParams;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;
import app.core.util.AppPrefs;
import app.core.util.MainThread;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

/**
 * Player instance that watches player events and manages internal state according to it. It also restores
 * playback in case of unwanted EndReached.
 * <p>
 * The number of reconnect tries is reset when the played media changes.
 */
public class AutoReconnectPlayer extends PlayerStateHolder {

    public static final String TAG = AutoReconnectPlayer.class.getSimpleName();
    private static final int MSG_DESTROY_SESSION = 4;
    private static final int MSG_RETRY_RELOAD = 5;
    private static final int MAX_RECONNECT = 5;

    /**
     * Identifies media by the hash of dbUrl XORed with the catchup start cast to int, so the same
     * channel at another catchup time counts as new media. A null command resets lastHash to 0.
     */
    public final Observer<PlayCommand> mediaObserver = new Observer() {
        private int lastHash = 0;
        @Override
        public void onChanged(Object value) {
            PlayCommand command = (PlayCommand) value;
            if (command == null) {
                lastHash = 0;
            } else {
                PlaybackRequest request = command.request;
                int hash = request.dbUrl.hashCode();
                CatchupParams catchup = request.catchupOptions;
                if (catchup != null) {
                    hash ^= (int)catchup.start;
                }

                if (lastHash != hash) {
                    retryCount = MAX_RECONNECT;
                    reconnectPending = false;
                    handler.removeMessages(MSG_DESTROY_SESSION);
                    handler.removeMessages(MSG_RETRY_RELOAD);
                    lastHash = hash;
                }
            }
        }
    };

    public volatile int retryCount = MAX_RECONNECT;
    public volatile boolean reconnectPending;

    public final PlaybackService playbackService;

    public Handler handler = new Handler(PlaybackService.backgroundLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Sent 100 s after a reconnect begins. If ProgramManager.isCurrentCommand accepts
                // the session, playback is stopped and Error goes through onEvent, which also
                // clears reconnectPending.
                case MSG_DESTROY_SESSION: {
                    PlayCommand session = (PlayCommand) msg.obj;
                    if (session != null && ProgramManager.getInstance().isCurrentCommand(session)) {
                        playbackService.getPlayer().stopWith(null);
                        onEvent(PlayerEvent.Error);
                    }
                    // Also drops teardown messages queued by later EndReached events, so one
                    // timeout ends the whole reconnect cycle.
                    handler.removeMessages(MSG_DESTROY_SESSION);
                    return true;
                }
                case MSG_RETRY_RELOAD: {
                    // A retry that fires while still pending restarts playback again. If Playing
                    // or Error arrived in the meantime, the budget and all queued messages are
                    // reset.
                    if (reconnectPending) {
                        restartPlayback();
                    } else {
                        retryCount = MAX_RECONNECT;
                        reconnectPending = false;
                        handler.removeMessages(MSG_DESTROY_SESSION);
                        handler.removeMessages(MSG_RETRY_RELOAD);
                    }
                    return true;
                }
            }

            return false;
        }
    });

    public AutoReconnectPlayer(PlaybackService playbackService) {
        this.playbackService = playbackService;

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ProgramManager.getInstance().playCommand.observe(mediaObserver);
            }
        });
    }

    @Override
    public void onEvent(PlayerEvent event) {
        if (event == PlayerEvent.EndReached) {
            // Reconnects only when nothing is cast, the
            // "restore_connection_on_errors_internal_player" preference is on (default true) and
            // the player reports isAtStart; otherwise EndReached is handled normally.
            boolean reload = !ChromecastService.getInstance(playbackService).castConnected
                && AppPrefs.getInstance(playbackService).prefs.getBoolean("restore_connection_on_errors_internal_player", true)
                && playbackService.getPlayer().isAtStart();

            if (!reload) {
                super.onEvent(event);
                return;
            }

            // Gives up when the state before the current one was Idle, e.g. EndReached right after
            // Opening, or when no retries are left; listeners then see Error instead of
            // EndReached.
            if (getPreviousState() == PlayerState.Idle || retryCount <= 0) {
                playbackService.getPlayer().stopAndRelease();
                forwardEvent(PlayerEvent.Error);
                return;
            }

            PlayCommand s = playbackService.currentSession();
            if (s != null) {
                reconnectPending = true;
                // Trace with MAX_RECONNECT 5: the first EndReached drops retryCount to 4 and
                // restarts at once, then again after 2 s if still pending. Later ones rely only on
                // the 2 s retry, and the sixth finds 0 and gives up.
                Message msg = handler.obtainMessage(MSG_DESTROY_SESSION, s);
                handler.sendMessageDelayed(msg, 100000L);
                retryCount --;
                if (retryCount == MAX_RECONNECT - 1) {
                    restartPlayback();
                }
                handler.sendEmptyMessageDelayed(MSG_RETRY_RELOAD, 2000);
            }

            return;
        }

        // During a reconnect, events in reconnectEvents change state silently; all other events,
        // including Playing and Error, still reach listeners.
        if (reconnectPending) {
            if (event == PlayerEvent.Playing || event == PlayerEvent.Error) {
                reconnectPending = false;
            }

            if (reconnectEvents.contains(event)) {
                updateState(event);
                return;
            }
        }

        super.onEvent(event);
    }

    public static final Set<PlayerEvent> reconnectEvents = new HashSet<>(
            Arrays.asList(
                    PlayerEvent.Opening,
                    PlayerEvent.Paused,
                    PlayerEvent.Stopped,
                    PlayerEvent.MediaChanged,
                    PlayerEvent.SeekableChanged,
                    PlayerEvent.LengthChanged,
                    PlayerEvent.VisualStarted));

    /**
     * Marks a reconnect pending and resumes the current session through prepareResume and the
     * player's onResume; does nothing without a session.
     */
    public void restartPlayback() {
        if (playbackService.currentSession() != null) {
            reconnectPending = true;
            if (playbackService.currentSession() != null) {
                playbackService.prepareResume();
                playbackService.getPlayer().onResume();
            }
        }
    }
}
