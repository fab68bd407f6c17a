/*
 * Stand-in for the Play services interface com.google.android.gms.common.api.Result, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.common.api;

/**
 * The outcome of a request, handed to a ResultCallback.
 */
public interface Result {

    Status getStatus();
}
