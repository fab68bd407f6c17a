/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastSession, written
 * for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * A session with the device, and the media client that plays on it. Its id and connection state
 * are set by the SessionManager.
 */
public class CastSession extends Session {

    private final CastDevice device;
    private final RemoteMediaClient remoteMediaClient;
    String sessionId;
    boolean connected;

    CastSession(CastDevice device) {
        this.device = device;
        remoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
