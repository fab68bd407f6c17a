/*
 * Turns Chromecast session and media status changes into PlayerEvent calls on a PlayerStateHolder.
 * The constructor registers a session callback with the ChromecastService on the main thread. When
 * a cast session starts, that callback takes its remote media client, attaches statusListener and
 * replays the current status at once; when the session ends, it detaches the listener.
 * statusListener maps each player state to events and remembers the previous state, so setup
 * events go out once per play and an initial idle state is ignored. CastPlayerDetacher undoes
 * these registrations.
 */
package app.cast.player;

import android.content.Context;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import app.chromecast.NoOpCastListener;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerStateHolder;
import app.core.util.MainThread;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Dispatches playback events from Chromecast.
 */
public class CastPlayer {

    public final ChromecastService service;
    public final PlayerStateHolder eventSink;

    public CastPlayer(Context context, PlayerStateHolder eventSink) {
        service = ChromecastService.getInstance(context);
        this.eventSink = eventSink;
        // Field initializers run before this body, so sessionCallback is already set when the
        // posted registration runs.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                service.addListener(sessionCallback, true);
            }
        });
    }

    public final SessionManagerListener<Session> sessionCallback =
            new NoOpCastListener() {
                @Override
                public void onSessionStarted(Session session, String sessionId) {
                    // Only CastSessions attach; other session types are ignored.
                    if (session instanceof CastSession) {
                        // remoteClient is shared with statusListener and CastPlayerDetacher. It is
                        // null until a cast session starts and becomes null again after one ends.
                        remoteClient = ((CastSession) session).getRemoteMediaClient();
                        remoteClient.registerCallback(statusListener);
                        // Called directly so the status already on the receiver is reported
                        // without waiting for the next change.
                        statusListener.onStatusUpdated();
                    }
                }

                @Override
                public void onSessionEnded(Session session, int error) {
                    if (remoteClient != null) {
                        remoteClient.unregisterCallback(statusListener);
                        remoteClient = null;
                    }
                }
            };

    public RemoteMediaClient remoteClient;

    public final RemoteMediaClient.Callback statusListener = new RemoteMediaClient.Callback() {

        // Previous player state, or -1 before any status. It lives on the single listener
        // instance, so it carries over from one session to the next.
        public int lastStatusCode = -1;
        // Stays true until the first PLAYING after creation or after an IDLE, so VisualStarted is
        // sent once per run.
        public boolean visualStartPending = true;

        @Override
        public void onStatusUpdated() {
            final RemoteMediaClient client = remoteClient;
            if (client == null) {
                return;
            }
            final MediaStatus mediaStatus = client.getMediaStatus();
            if (mediaStatus == null) {
                return;
            }

            final int statusCode = mediaStatus.getPlayerState();

            switch (statusCode) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    // Output, seekable and length events go out only on entering PLAYING, while
                    // Playing and VisualPlaying repeat on every playing update. For example,
                    // PAUSED then PLAYING resends all four, and PLAYING then PLAYING sends none of
                    // them.
                    if (lastStatusCode != MediaStatus.PLAYER_STATE_PLAYING) {
                        eventSink.forwardEvent(PlayerEvent.AudioOutputAttached);
                        eventSink.forwardEvent(PlayerEvent.SubtitleOutputAttached);
                        eventSink.forwardEvent(PlayerEvent.SeekableChanged);
                        eventSink.forwardEvent(PlayerEvent.LengthChanged);
                    }
                    eventSink.forwardEvent(PlayerEvent.Playing);
                    if (visualStartPending) {
                        visualStartPending = false;
                        eventSink.forwardEvent(PlayerEvent.VisualStarted);
                    }
                    eventSink.forwardEvent(PlayerEvent.VisualPlaying);
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    eventSink.forwardEvent(PlayerEvent.Paused);
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:
                    eventSink.forwardEvent(PlayerEvent.Buffering);
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    visualStartPending = true;
                    // An IDLE seen as the very first status sends nothing, so attaching to an idle
                    // receiver does not report Stopped. Later IDLEs send EndReached for a finished
                    // item or Error for an error before Stopped, and nothing extra for canceled,
                    // interrupted or other reasons.
                    if (lastStatusCode != -1) {
                        int idleReason = client.getIdleReason();
                        switch (idleReason) {
                            case MediaStatus.IDLE_REASON_FINISHED:
                                eventSink.forwardEvent(PlayerEvent.EndReached);
                                break;
                            case MediaStatus.IDLE_REASON_CANCELED:
                            case MediaStatus.IDLE_REASON_INTERRUPTED:
                                break;
                            case MediaStatus.IDLE_REASON_ERROR:
                                eventSink.forwardEvent(PlayerEvent.Error);
                                break;
                            default:
                                break;
                        }
                        eventSink.forwardEvent(PlayerEvent.Stopped);
                    }
                    break;
                default:
                    break;
            }
            // Stored for every state, including the ones the switch ignores.
            lastStatusCode = statusCode;
        }
    };

}
