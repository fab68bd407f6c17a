/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastSession, written
 * for running the app under Robolectric. It extends the obfuscated name a.b.a.b.c.g.c_2.
 */
package com.google.android.gms.cast.framework;

import a.b.a.b.c.g.c_2;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * A session with the device, and the media client that plays on it. Its id and connection state
 * are set by the SessionManager.
 */
public class CastSession extends c_2 {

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
    public String a() {
        return sessionId;
    }

    @Override
    public boolean b() {
        return connected;
    }

    @Override
    public CastDevice d() {
        return device;
    }

    @Override
    public RemoteMediaClient e() {
        return remoteMediaClient;
    }
}
