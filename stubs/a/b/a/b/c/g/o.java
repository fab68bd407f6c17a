/*
 * Stand-in for the Google Cast SDK interface
 * com.google.android.gms.cast.framework.SessionManagerListener (obfuscated here as
 * a.b.a.b.c.g.o), written for running the app under Robolectric. It extends the real-named
 * SessionManagerListener<Session>, so an o<m> can be registered where that is asked for; the
 * real-named callbacks go on to the letters below, taking the session as an m.
 */
package a.b.a.b.c.g;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public interface o<T extends m> extends SessionManagerListener<Session> {

    /**
     * onSessionStarting
     */
    void a(m session);

    /**
     * onSessionStarted
     */
    void a(m session, String sessionId);

    /**
     * onSessionStartFailed
     */
    void a(m session, int error);

    /**
     * onSessionEnding
     */
    void b(m session);

    /**
     * onSessionEnded
     */
    void c(m session, int error);

    /**
     * onSessionResuming
     */
    void b(m session, String sessionId);

    /**
     * onSessionResumed
     */
    void a(m session, boolean wasSuspended);

    /**
     * onSessionResumeFailed
     */
    void b(m session, int error);

    /**
     * onSessionSuspended
     */
    void d(m session, int reason);

    @Override
    default void onSessionStarting(Session session) {
        a((m) session);
    }

    @Override
    default void onSessionStarted(Session session, String sessionId) {
        a((m) session, sessionId);
    }

    @Override
    default void onSessionStartFailed(Session session, int error) {
        a((m) session, error);
    }

    @Override
    default void onSessionEnding(Session session) {
        b((m) session);
    }

    @Override
    default void onSessionEnded(Session session, int error) {
        c((m) session, error);
    }

    @Override
    default void onSessionResuming(Session session, String sessionId) {
        b((m) session, sessionId);
    }

    @Override
    default void onSessionResumed(Session session, boolean wasSuspended) {
        a((m) session, wasSuspended);
    }

    @Override
    default void onSessionResumeFailed(Session session, int error) {
        b((m) session, error);
    }

    @Override
    default void onSessionSuspended(Session session, int reason) {
        d((m) session, reason);
    }
}
