/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.SessionManager
 * (obfuscated here as a.b.a.b.c.g.n), written for running the app under Robolectric. The
 * real-named SessionManager extends it.
 */
package a.b.a.b.c.g;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public abstract class n {

    /**
     * getCurrentCastSession
     */
    public abstract c_2 a();

    /**
     * endCurrentSession
     */
    public abstract void a(boolean stopCasting);

    /**
     * addSessionManagerListener
     */
    public abstract <T extends Session> void a(SessionManagerListener<T> listener,
                                               Class<T> sessionClass);
}
