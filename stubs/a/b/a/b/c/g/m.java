/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.Session (obfuscated
 * here as a.b.a.b.c.g.m), written for running the app under Robolectric. The real-named Session
 * extends it.
 */
package a.b.a.b.c.g;

/**
 * A session with a receiver device.
 */
public abstract class m {

    /**
     * getSessionId
     */
    public abstract String a();

    /**
     * isConnected
     */
    public abstract boolean b();
}
