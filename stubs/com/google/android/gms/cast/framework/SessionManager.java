/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.SessionManager,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.MediaNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Starts and ends the session with the device picked by the cast button, and tells the listeners
 * registered for its session class. While connected, the media notification follows the session.
 */
public class SessionManager {

    private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
    private final Context context;
    private final CastOptions castOptions;
    private CastSession currentSession;
    private MediaNotification notification;

    SessionManager(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
                                                              Class<T> sessionClass) {
        listeners.put(listener, sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
                                                                 Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * Connects to the device: Starting, then Started with the new session id.
     */
    public void startSession(CastDevice device) {
        final CastSession session = new CastSession(device);
        currentSession = session;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        session.sessionId = UUID.randomUUID().toString();
        session.connected = true;
        notification = new MediaNotification(context, castOptions, session.getRemoteMediaClient());
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarted(session, session.sessionId);
        }
    }

    /**
     * Ending, then Ended. The stand-in device plays only within a session, so it stops either
     * way, and the session's media client is detached. The session stays the current one, no
     * longer connected, until the Ended listeners were told, so they can still unregister from its
     * media client.
     */
    public void endCurrentSession(boolean stopCasting) {
        final CastSession session = currentSession;
        if (session == null || !session.connected) {
            return;
        }
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnding(session);
        }
        session.connected = false;
        notification.cancel();
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnded(session, 0);
        }
        currentSession = null;
    }

    /**
     * A copy, so listeners may register or unregister while they are told.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<SessionManagerListener<Session>> listenersFor(Session session) {
        ArrayList<SessionManagerListener<Session>> result = new ArrayList<>();
        for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                result.add((SessionManagerListener<Session>) entry.getKey());
            }
        }
        return result;
    }
}
