/*
 * Stand-in for the Play services class com.google.android.gms.common.api.PendingResult, written
 * for running the app under Robolectric.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * A result that may not be there yet. The callback gets it once, as soon as both are set.
 */
public abstract class PendingResult<R extends Result> {

    /**
     * CommonStatusCodes.TIMEOUT
     */
    private static final int TIMEOUT = 15;

    private R result;
    private ResultCallback<? super R> callback;

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    /**
     * Without a result by then, the callback gets a failed result with status TIMEOUT.
     */
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
        if (result == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(createFailedResult(new Status(TIMEOUT)));
                }
            }, unit.toMillis(time));
        }
    }

    /**
     * Only the first result counts.
     */
    protected void setResult(R result) {
        if (this.result == null) {
            this.result = result;
            deliver();
        }
    }

    /**
     * The result of this request with the given status.
     */
    protected abstract R createFailedResult(Status status);

    private void deliver() {
        if (result != null && callback != null) {
            final ResultCallback<? super R> target = callback;
            callback = null;
            target.onResult(result);
        }
    }
}
