/*
 * Keeps one shared LibVLC instance, created on first request with options from VlcOptions. When
 * any preference listed in VlcOptions.prefKeys changes, it releases that instance and builds a new
 * one with the updated options.
 */
package app.player.vlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.videolan.libvlc.LibVLC;

public class LibVlcProvider {

    public static LibVLC libVlc;
    /**
     * Held in a static field because SharedPreferences keeps its change listeners only weakly;
     * without a strong reference the listener could be collected.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener listener;
    public static Context appContext;

    public static synchronized LibVLC getLibVlc(Context context) {
        if (libVlc == null) {
            // The application context is kept for later rebuilds from the listener, so no activity
            // is retained.
            appContext = context.getApplicationContext();
            libVlc = new LibVLC(appContext, VlcOptions.getOptions(appContext));
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(
                    listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    if (VlcOptions.prefKeys.contains(key)) {
                        // Uses the same lock as getLibVlc, so a caller never receives an instance
                        // that is midway through replacement.
                        synchronized (LibVlcProvider.class) {
                            if (libVlc != null) {
                                libVlc.release();
                            }
                            libVlc = new LibVLC(appContext, VlcOptions.getOptions(appContext));
                        }
                    }
                }
            });
        }
        return libVlc;
    }
}
