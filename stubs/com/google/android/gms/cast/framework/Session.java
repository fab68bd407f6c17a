/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.Session, written for
 * running the app under Robolectric. It extends the obfuscated name a.b.a.b.c.g.m, so a Session
 * passes wherever the code expects an m.
 */
package com.google.android.gms.cast.framework;

import a.b.a.b.c.g.m;

/**
 * A session with a receiver device.
 */
public abstract class Session extends m {
}
