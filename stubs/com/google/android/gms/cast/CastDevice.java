/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.CastDevice, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

/**
 * A Cast receiver device.
 */
public class CastDevice {

    /**
     * getFriendlyName
     */
    public final String d;

    public CastDevice(String friendlyName) {
        d = friendlyName;
    }
}
