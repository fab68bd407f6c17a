/*
 * Stand-in for the Google Cast SDK's media notification (what its MediaNotificationService shows),
 * written for running the app under Robolectric.
 */
package com.google.android.gms.cast.framework.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.R;

/**
 * While the session's device has media, shows its title with the actions the app's
 * NotificationOptions name; MediaIntentReceiver carries them out, and a tap opens the target
 * activity.
 */
public final class MediaNotification extends RemoteMediaClient.Callback {

    private static final String TAG = "cast_media_notification";

    private final Context context;
    private final NotificationOptions options;
    private final RemoteMediaClient client;

    public MediaNotification(Context context, CastOptions castOptions, RemoteMediaClient client) {
        this.context = context;
        final CastMediaOptions mediaOptions = castOptions.getCastMediaOptions();
        options = mediaOptions != null ? mediaOptions.notificationOptions : null;
        this.client = client;
        client.registerCallback(this);
    }

    /**
     * Shows, updates or removes the notification.
     */
    @Override
    public void onStatusUpdated() {
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final MediaInfo mediaInfo = client.getMediaInfo();
        if (options == null || mediaInfo == null) {
            manager.cancel(TAG, 0);
            return;
        }
        manager.createNotificationChannel(
                new NotificationChannel(TAG, "Cast", NotificationManager.IMPORTANCE_LOW));
        final boolean playing = client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        final Notification.Builder builder = new Notification.Builder(context, TAG)
                .setSmallIcon(options.smallIconDrawableResId)
                .setContentTitle(mediaInfo.getMetadata() != null ? mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE) : null)
                .setOngoing(true);
        if (options.targetActivityClassName != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0,
                    new Intent().setClassName(context, options.targetActivityClassName),
                    PendingIntent.FLAG_IMMUTABLE));
        }
        for (int i = 0; i < options.actions.size(); i++) {
            final String action = options.actions.get(i);
            final boolean toggle = MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK.equals(action);
            // In this stub, any action other than toggle gets the disconnect icon and a fixed
            // "Stop casting" title, whereas the SDK gives each of its notification actions its own
            // icon and handling.
            final int icon = !toggle ? R.drawable.cast_ic_notification_disconnect
                    : playing ? R.drawable.cast_ic_notification_pause : R.drawable.cast_ic_notification_play;
            final String title = !toggle ? "Stop casting"
                    : context.getString(playing ? R.string.cast_pause : R.string.cast_play);
            builder.addAction(new Notification.Action.Builder(icon, title,
                    PendingIntent.getBroadcast(context, i,
                            new Intent(action).setClass(context, MediaIntentReceiver.class),
                            PendingIntent.FLAG_IMMUTABLE)).build());
        }
        manager.notify(TAG, 0, builder.build());
    }

    /**
     * The session ended: no more updates, and the notification goes.
     */
    public void cancel() {
        client.unregisterCallback(this);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TAG, 0);
    }
}
