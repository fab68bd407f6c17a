/*
 * Stand-in for the Google Cast SDK interface com.google.android.gms.cast.framework.OptionsProvider,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Named in the manifest; CastContext reads the app's CastOptions from it.
 */
public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
