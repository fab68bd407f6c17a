/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastContext
 * (obfuscated here as a.b.a.b.c.g.b_2), written for running the app under Robolectric. The
 * real-named CastContext extends it.
 */
package a.b.a.b.c.g;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

public abstract class b_2 {

    /**
     * getSharedInstance
     */
    public static b_2 a(Context context) {
        return CastContext.getSharedInstance(context);
    }

    /**
     * getSessionManager
     */
    public abstract n b();
}
