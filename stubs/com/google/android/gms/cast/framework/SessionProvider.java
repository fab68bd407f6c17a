/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.SessionProvider,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

/**
 * Makes sessions of another kind than Cast; the stand-in has none.
 */
public abstract class SessionProvider {
}
