/*
 * Stand-in for the Play services class com.google.android.gms.common.ConnectionResult, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
