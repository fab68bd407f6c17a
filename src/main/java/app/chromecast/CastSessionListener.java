package app.chromecast;

import a.b.a.b.c.g.b_2;
import a.b.a.b.c.g.c_2;
import a.b.a.b.c.g.m;
import a.b.a.b.c.g.n;
import a.b.a.b.c.g.q.d_2;

import android.content.Context;

import androidx.core.util.Consumer;

import app.core.playback.PlaybackServiceHolder;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

/**
 * Shows the mini bar while the playback service's current session has a cast session. Callbacks it
 * does not override stay empty.
 */
public class CastSessionListener extends NoOpCastListener {

    public final Context context;
    public final Consumer<Boolean> connectionConsumer;
    /**
     * Ensures castCallback is registered at most once and removed only if it was registered.
     */
    public boolean sessionStarted;

    public a.b.a.b.c.g.q.d_2.a_2 castCallback = new a.b.a.b.c.g.q.d_2.a_2() {
        @Override
        public void a() {
            notifyConnectionState();
        }
    };

    public CastSessionListener(Context context, Consumer<Boolean> connectionConsumer) {
        this.context = context;
        this.connectionConsumer = connectionConsumer;
    }

    /**
     * With no playback service running, the bar is reported hidden.
     */
    public final void notifyConnectionState() {
        PlaybackService service = PlaybackServiceHolder.getService();

        if (service != null)
            connectionConsumer.accept(
                    ChromecastService.getInstance(service).resolvePlaybackState(service.currentSession()).channel != null);
        else
            connectionConsumer.accept(false);
    }

    /**
     * Either lookup step may yield null; callers check.
     */
    public final c_2 getCastSession() {
        n manager = b_2.a(context).b();
        return (manager != null) ? manager.a() : null;
    }

    /**
     * Registers castCallback only on the first call, then reports the current state right away.
     */
    @Override
    public void a(m session, String status) {
        c_2 castSession = getCastSession();

        if (castSession != null) {
            d_2 cd = castSession.e();
            if (cd != null) {
                if (!sessionStarted) {
                    cd.a(castCallback);
                    sessionStarted = true;
                }

                notifyConnectionState();
            }
        }
    }

    @Override
    public void c(m session, int statusCode) {
        stopListening();
    }

    /**
     * Does nothing unless registered. If the callback cannot be removed, sessionStarted stays
     * true, but the consumer is still told false.
     */
    public final void stopListening() {
        if (!sessionStarted) return;

        c_2 castSession = getCastSession();

        if (castSession != null) {
            d_2 cd = castSession.e();
            if (cd != null) {
                cd.b(castCallback);
                sessionStarted = false;
            }
        }

        connectionConsumer.accept(false);
    }
}
