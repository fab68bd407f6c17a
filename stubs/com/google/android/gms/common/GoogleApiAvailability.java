/*
 * Stand-in for the Play services class com.google.android.gms.common.GoogleApiAvailability,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Play services here are this stand-in, so they are present in the version it serves.
 */
public class GoogleApiAvailability {

    /**
     * The Play services version the stand-in serves and the app asks for.
     */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return minApkVersion <= GOOGLE_PLAY_SERVICES_VERSION_CODE
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
