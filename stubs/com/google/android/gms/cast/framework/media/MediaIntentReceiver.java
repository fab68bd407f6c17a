/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.MediaIntentReceiver, written for running the app
 * under Robolectric.
 */
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

/**
 * Carries out the actions of the media notification on the current session.
 */
public class MediaIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_TOGGLE_PLAYBACK =
            "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP_CASTING =
            "com.google.android.gms.cast.framework.action.STOP_CASTING";

    @Override
    public void onReceive(Context context, Intent intent) {
        final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        final CastSession session = sessionManager.getCurrentCastSession();
        if (session == null) {
            return;
        }
        // This stub acts on only these two actions, while the SDK's receiver also handles its
        // other notification actions, such as skipping and seeking.
        if (ACTION_TOGGLE_PLAYBACK.equals(intent.getAction())) {
            final RemoteMediaClient client = session.getRemoteMediaClient();
            if (client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                client.pause();
            } else {
                client.play();
            }
        } else if (ACTION_STOP_CASTING.equals(intent.getAction())) {
            sessionManager.endCurrentSession(true);
        }
    }
}
