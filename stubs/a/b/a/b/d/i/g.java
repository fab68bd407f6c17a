/*
 * Stand-in for the Play services class com.google.android.gms.common.api.PendingResult
 * (obfuscated here as a.b.a.b.d.i.g), written for running the app under Robolectric.
 */
package a.b.a.b.d.i;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

/**
 * A result that may not be there yet. The callback gets it once, as soon as both are set.
 */
public abstract class g {

    /**
     * CommonStatusCodes.TIMEOUT
     */
    private static final int TIMEOUT = 15;

    private j result;
    private k callback;

    /**
     * setResultCallback
     */
    public void a(k callback) {
        this.callback = callback;
        deliver();
    }

    /**
     * setResultCallback with a time limit: without a result by then, the callback gets a failed
     * result with status TIMEOUT.
     */
    public void a(k callback, long time, TimeUnit unit) {
        a(callback);
        if (result == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(createResult(new Status(TIMEOUT)));
                }
            }, unit.toMillis(time));
        }
    }

    /**
     * Only the first result counts.
     */
    protected void setResult(j result) {
        if (this.result == null) {
            this.result = result;
            deliver();
        }
    }

    /**
     * The result of this request with the given status.
     */
    protected abstract j createResult(Status status);

    private void deliver() {
        if (result != null && callback != null) {
            final k target = callback;
            callback = null;
            target.a(result);
        }
    }
}
