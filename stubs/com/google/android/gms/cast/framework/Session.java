/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.Session, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

/**
 * A session with a receiver device.
 */
public abstract class Session {

    public abstract String getSessionId();

    public abstract boolean isConnected();
}
