/*
 * Stand-in for the Play services interface com.google.android.gms.common.api.ResultCallback,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult.
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
