/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.CastDevice, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

/**
 * A Cast receiver device.
 */
public class CastDevice {

    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
