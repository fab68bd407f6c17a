/*
 * Stand-in for the Play services class com.google.android.gms.common.api.ResultCallback
 * (obfuscated here as a.b.a.b.d.i.k), written for running the app under Robolectric.
 */
package a.b.a.b.d.i;

/**
 * Receives the result of a PendingResult (g).
 */
public interface k {

    /**
     * onResult
     */
    void a(j result);
}
