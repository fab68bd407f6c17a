/*
 * Stand-in for the Google Cast SDK interface
 * com.google.android.gms.cast.framework.SessionManagerListener, written for running the app under
 * Robolectric. The code calls it under both its real method names and the obfuscated letters;
 * the letters here go on to the real names. Its obfuscated name a.b.a.b.c.g.o extends it.
 */
package com.google.android.gms.cast.framework;

/**
 * Told of each step of a session's life by the SessionManager.
 */
public interface SessionManagerListener<T extends Session> {

    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);

    default void a(T session) {
        onSessionStarting(session);
    }

    default void a(T session, String sessionId) {
        onSessionStarted(session, sessionId);
    }

    default void a(T session, int error) {
        onSessionStartFailed(session, error);
    }

    default void b(T session) {
        onSessionEnding(session);
    }

    default void c(T session, int error) {
        onSessionEnded(session, error);
    }

    default void b(T session, String sessionId) {
        onSessionResuming(session, sessionId);
    }
}
