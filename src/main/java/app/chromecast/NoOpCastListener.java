/*
 * Implements all nine Cast session callbacks as empty methods, so a subclass such as
 * CastSessionListener overrides only the events it handles and every other callback is ignored.
 */
package app.chromecast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public class NoOpCastListener implements SessionManagerListener<Session> {

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {

    }

    @Override
    public void onSessionStartFailed(Session session, int error) {

    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {

    }

    @Override
    public void onSessionEnding(Session session) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {

    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {

    }

    @Override
    public void onSessionEnded(Session session, int error) {

    }

    @Override
    public void onSessionSuspended(Session session, int reason) {

    }
}
