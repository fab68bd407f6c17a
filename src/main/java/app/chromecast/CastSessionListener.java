/*
 * Reports, through the consumer given at construction, whether Cast is connected with a channel
 * playing. When a session starts, a RemoteMediaClient callback is registered once, guarded by
 * sessionStarted, and each metadata update re-runs notifyConnectionState. When the session ends,
 * stopListening unregisters the callback and reports false.
 */
package app.chromecast;

import android.content.Context;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import app.core.playback.PlaybackServiceHolder;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class CastSessionListener extends NoOpCastListener {

    public final Context context;
    public final Consumer<Boolean> connectionConsumer;
    public boolean sessionStarted;

    public RemoteMediaClient.Callback castCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onMetadataUpdated() {
            notifyConnectionState();
        }
    };

    public CastSessionListener(Context context, Consumer<Boolean> connectionConsumer) {
        this.context = context;
        this.connectionConsumer = connectionConsumer;
    }

    /**
     * Reports true only when the playback service exists and the Cast state resolved for its
     * current session has a channel; without a service it reports false.
     */
    public final void notifyConnectionState() {
        PlaybackService service = PlaybackServiceHolder.getService();

        if (service != null)
            connectionConsumer.accept(
                    ChromecastService.getInstance(service).resolvePlaybackState(service.currentSession()).channel != null);
        else
            connectionConsumer.accept(false);
    }

    public final CastSession getCastSession() {
        // A null session manager yields a null session, which both callers treat as no session.
        SessionManager manager = CastContext.getSharedInstance(context).getSessionManager();
        return (manager != null) ? manager.getCurrentCastSession() : null;
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        CastSession castSession = getCastSession();

        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null) {
                // The flag keeps the same callback from being registered twice if onSessionStarted
                // fires again.
                if (!sessionStarted) {
                    client.registerCallback(castCallback);
                    sessionStarted = true;
                }

                notifyConnectionState();
            }
        }
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        stopListening();
    }

    public final void stopListening() {
        // Without a registered callback nothing is done, not even the false report.
        if (!sessionStarted) return;

        CastSession castSession = getCastSession();

        if (castSession != null) {
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client != null) {
                client.unregisterCallback(castCallback);
                // The flag is cleared only when the client could be reached; false is reported to
                // the consumer in either case.
                sessionStarted = false;
            }
        }

        connectionConsumer.accept(false);
    }
}
