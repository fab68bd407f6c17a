/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.framework.CastButtonFactory,
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.cast.CastDevice;

/**
 * Makes a menu item the cast button. Its dialog offers the one stand-in device and starts a
 * session with it, or, while casting, ends the session.
 */
public final class CastButtonFactory {

    /**
     * The stand-in device; the LibVLC stand-in's RendererDiscoverer finds it by this name.
     */
    public static final String DEVICE_NAME = "Living Room TV";

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        final MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException(
                    "menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        }
        final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        // A dialog needs a window; the menu's own context is the activity that shows it.
        final Context dialogContext = menu instanceof MenuBuilder ? ((MenuBuilder) menu).getContext() : context;
        item.setVisible(true);
        item.setOnMenuItemClickListener(clicked -> {
            showDialog(dialogContext, sessionManager);
            return true;
        });
        return item;
    }

    private static void showDialog(Context context, SessionManager sessionManager) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final CastSession session = sessionManager.getCurrentCastSession();
        if (session == null) {
            builder.setTitle("Cast to")
                    .setItems(new String[]{DEVICE_NAME},
                            (dialog, which) -> sessionManager.startSession(new CastDevice(DEVICE_NAME)));
        } else {
            builder.setTitle(session.getCastDevice().getFriendlyName())
                    .setPositiveButton("Stop casting", (dialog, which) -> sessionManager.endCurrentSession(true));
        }
        builder.show();
    }
}
