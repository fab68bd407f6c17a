/*
 * Stand-in for the Play services class com.google.android.gms.common.api.Status, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.common.api;

/**
 * The status code of a finished request.
 */
public final class Status {

    /**
     * getStatusCode(): 0 is success, 15 a timeout, 17 "not connected".
     */
    public final int b;

    public Status(int statusCode) {
        b = statusCode;
    }

    /**
     * isSuccess
     */
    public boolean j() {
        return b <= 0;
    }
}
