/*
 * Stand-in for the Play services class com.google.android.gms.common.api.Result (obfuscated here
 * as a.b.a.b.d.i.j), written for running the app under Robolectric.
 */
package a.b.a.b.d.i;

/**
 * The outcome of a request, handed to a ResultCallback (k).
 */
public interface j {
}
