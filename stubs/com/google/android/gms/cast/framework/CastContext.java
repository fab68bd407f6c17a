/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastContext, written
 * for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The process-wide Cast entry point: the CastOptions of the app's OptionsProvider and the
 * SessionManager.
 */
public class CastContext {

    /**
     * The manifest meta-data that names the app's OptionsProvider.
     */
    private static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager;

    private CastContext(Context appContext, CastOptions castOptions) {
        this.castOptions = castOptions;
        sessionManager = new SessionManager(appContext, castOptions);
    }

    /**
     * Throws IllegalStateException when the manifest names no OptionsProvider that can be made.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        // This stub accepts calls from any thread and guards the single instance with
        // synchronized, unlike the Cast SDK, which requires getSharedInstance to be called on the
        // main thread.
        if (instance == null) {
            final Context appContext = context.getApplicationContext();
            final String providerName;
            try {
                Bundle metaData = appContext.getPackageManager().getApplicationInfo(
                        appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
                providerName = metaData != null ? metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY) : null;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
            if (providerName == null) {
                throw new IllegalStateException("The fully qualified name of the implementation of"
                        + " OptionsProvider must be provided as a metadata in the"
                        + " AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
            }
            final OptionsProvider provider;
            try {
                provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
            instance = new CastContext(appContext, provider.getCastOptions(appContext));
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
