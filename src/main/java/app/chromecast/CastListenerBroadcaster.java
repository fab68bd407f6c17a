/*
 * Fans each Cast session callback out to every listener in the public list. Each dispatch iterates
 * a fresh copy, so a listener can add or remove listeners during a callback without disturbing the
 * loop. The ended flag, set once onSessionEnding has been dispatched, lets onSessionEnded send a
 * missing ending callback first, so listeners see the two in order.
 */
package app.chromecast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.List;

public class CastListenerBroadcaster implements SessionManagerListener<Session> {

    /**
     * Public and writable; within this class only onSessionEnding sets it, and nothing here clears
     * it.
     */
    public boolean ended;
    public final List<SessionManagerListener<Session>> listeners = new ArrayList<>();

    /**
     * A new copy is taken for each event, so changes made to listeners during a callback take
     * effect from the next event on.
     */
    public final List<SessionManagerListener<Session>> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void onSessionStarting(Session session) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionStarting(session);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionStartFailed(session, error);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionStarted(session, sessionId);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionResumed(session, wasSuspended);
    }

    @Override
    public void onSessionEnding(Session session) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionEnding(session);

        // Set only after every listener has run, which is what onSessionEnded checks before
        // deciding to send the ending callback itself.
        ended = true;
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionResumeFailed(session, error);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionResuming(session, sessionId);
    }

    /**
     * Guarantees listeners get onSessionEnding before onSessionEnded, but only once. If
     * onSessionEnding already ran, ended skips the extra call.
     */
    @Override
    public void onSessionEnded(Session session, int error) {
        if (!ended)
            onSessionEnding(session);

        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionEnded(session, error);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        for (SessionManagerListener<Session> listener : snapshotListeners())
            listener.onSessionSuspended(session, reason);
    }
}
