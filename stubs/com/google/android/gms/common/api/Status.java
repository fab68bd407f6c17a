/*
 * Stand-in for the Play services class com.google.android.gms.common.api.Status, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.common.api;

/**
 * The status code of a finished request.
 */
public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * 0 is success, 15 a timeout, 17 "not connected".
     */
    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
