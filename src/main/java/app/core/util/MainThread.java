/*
 * Runs work on the main thread through one Handler bound to the main Looper, either synchronously
 * with a returned result or posted without waiting.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class MainThread {

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String TAG = MainThread.class.getSimpleName();

    public static <T> T callOnMainThread(final Callable<T> callable, T defaultValue) {
        T result = defaultValue;
        try {
            // On the main thread the call runs directly, because posting and then blocking on get
            // would wait on that thread's own queue forever.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                result = callable.call();
            } else {
                FutureTask<T> futureTask = new FutureTask<T>(callable);
                mainHandler.post(futureTask);
                result = futureTask.get();
            }
        } catch (Exception e) {
            // Any failure, including interruption while waiting, is logged, and the default value
            // is returned.
            Log.e(TAG, "Error waiting result", e);
        }
        return result;
    }

    public static void runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
