package app.chromecast;

import a.b.a.b.c.g.m;
import a.b.a.b.c.g.o;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each callback to every registered listener.
 */
public class CastListenerBroadcaster implements o<m> {

    public boolean ended;
    public final List<o<m>> listeners = new ArrayList<>();

    /**
     * Iterates a copy, so a listener may add or remove listeners during a callback without
     * ConcurrentModificationException.
     */
    public final List<o<m>> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void a(m session) {
        for (o<m> listener : snapshotListeners())
            listener.a(session);
    }

    @Override
    public void a(m session, int error) {
        for (o<m> listener : snapshotListeners())
            listener.a(session, error);
    }

    @Override
    public void a(m session, String sessionId) {
        for (o<m> listener : snapshotListeners())
            listener.a(session, sessionId);
    }

    @Override
    public void a(m session, boolean b) {
        for (o<m> listener : snapshotListeners())
            listener.a(session, b);
    }

    @Override
    public void b(m session) {
        for (o<m> listener : snapshotListeners())
            listener.b(session);

        ended = true;
    }

    @Override
    public void b(m session, int i) {
        for (o<m> listener : snapshotListeners())
            listener.b(session, i);
    }

    @Override
    public void b(m session, String s) {
        for (o<m> listener : snapshotListeners())
            listener.b(session, s);
    }

    /**
     * Guarantees listeners get b(session) before c, but only once. If b already ran, ended skips
     * the extra call.
     */
    @Override
    public void c(m session, int i) {
        if (!ended)
            b(session);

        for (o<m> listener : snapshotListeners())
            listener.c(session, i);
    }

    @Override
    public void d(m session, int i) {
        for (o<m> listener : snapshotListeners())
            listener.d(session, i);
    }
}
