/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastSession
 * (obfuscated here as a.b.a.b.c.g.c_2), written for running the app under Robolectric. The
 * real-named CastSession extends it.
 */
package a.b.a.b.c.g;

import a.b.a.b.c.g.q.d_2;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.Session;

/**
 * A session with a Cast device.
 */
public abstract class c_2 extends Session {

    /**
     * getCastDevice
     */
    public abstract CastDevice d();

    /**
     * getRemoteMediaClient
     */
    public abstract d_2 e();
}
