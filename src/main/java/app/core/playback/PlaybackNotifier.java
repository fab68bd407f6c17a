/*
 * Keeps the playback service's foreground notification in step with playback, and one Handler
 * carries out all the updates. Message 2 is queued at most once by scheduleUpdate and chooses one
 * of three states. These are a transcoding notice during an active cast on a non-idle VlcPlayer, a
 * media notification with previous, play/pause, stop and next actions while a session exists and
 * the service is bound, or else leaving foreground and cancelling the notification. Message 1
 * carries a logo URL and starts an IconLoader. Its bitmap goes into currentIcon and lastIcon and
 * triggers a rebuild of the media notification.
 */
package app.core.playback;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import app.core.DrawableIds;
import app.core.StringIds;
import app.core.image.IconResolver;
import app.playback.model.PlayCommand;
import app.core.playback.overlay.ActionBarFocusFixer;
import app.player.vlc.VlcPlayer;
import app.core.factory.Utils;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackService.ServiceAction;
import ru.bellevio.android.iptv.common.player.VideoActivity;

import ua.net.ku.deltatv.DeltaTvApplication;

/**
 * Outputs the notification used for foreground service during playback.
 */
public class PlaybackNotifier {

    /**
     * One fixed id is used by every startForeground and cancel call, so each call replaces the
     * same notification.
     */
    private final static int NOTIFICATION_ID = 101;
    private final static String NOTIFICATION_CHANNEL_ID = "iptv_playback";
    public final PlaybackService service;
    /**
     * The most recent icon download, cancelled and replaced each time message 1 is handled.
     */
    public IconLoader iconTask;
    /**
     * Logo URL whose icon is wanted now; currentIcon holds its bitmap, or null while loading or
     * after a failed load.
     */
    public String currentUrl;
    public Bitmap currentIcon;
    /**
     * Result of the last finished load, used while currentIcon is null, so a new channel keeps the
     * old logo until its own arrives.
     */
    public Bitmap lastIcon;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this notifier, and both
     * messages are handled there.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:

                    PlayCommand playCommand = service.currentSession();
                    // The transcoding notification is shown only for an active cast session on a
                    // VlcPlayer that is not idle.
                    if (playCommand != null && service.castSessionActive.get()
                            && service.player instanceof VlcPlayer
                            && ! service.player.isIdle()) {

                        Notification notification = buildTranscodingNotification(
                                ActionBarFocusFixer.IS_OREO ? new NotificationCompat.Builder(service, createChannel()) :
                                new NotificationCompat.Builder(service));

                        service.startForeground(NOTIFICATION_ID, notification);
                    } else if (playCommand != null && service.isBound()) {
                        showNotification();
                        String url = playCommand.request.logo;
                        if (url != null) {
                            // A different URL, or the same URL with no bitmap yet, starts a load;
                            // the same URL with its icon already loaded sends nothing.
                            if (!url.equals(currentUrl) || currentIcon == null) {
                                currentUrl = url;
                                currentIcon = null;
                                // hasMessages compares obj by identity, so this skips only a
                                // waiting load for this same String object.
                                if (!handler.hasMessages(1, url)) {
                                    handler.sendMessage(handler.obtainMessage(1, url));
                                }
                            }
                        } else {
                            // Without a logo, waiting loads are dropped; a running load and both
                            // stored bitmaps are left as they are.
                            handler.removeMessages(1);
                        }
                    } else {
                        // No session or an unbound service: leave foreground and remove the
                        // notification.
                        service.stopForeground(true);
                        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.cancel(NOTIFICATION_ID);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Once the channel is deleted, createChannel creates it again
                                // before the next notification.
                                nm.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
                            }
                        }
                    }
                    break;
                case 1:
                    String url = (String) msg.obj;
                    // The previous channel's load is cancelled, so its result can't replace this one.
                    if (iconTask != null) {
                        iconTask.cancel(true);
                    }
                    iconTask = new IconLoader();
                    iconTask.execute(url);
                    break;
            }
            return true;
        }
    });

    public PlaybackNotifier(PlaybackService service) {
        this.service = service;
    }

    public final NotificationCompat.Action createAction(int icon, String title, ServiceAction action) {
        Intent i = new Intent(service, PlaybackService.class);
        i.setAction(action.name());
        // Every action uses request code 1, and the action strings differ, so each action gets its
        // own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(service, 1, i, 0);
        return new NotificationCompat.Action.Builder(
                icon, title,
                pendingIntent).build();
    }

    /**
     * Looks the channel up first, so repeated calls create it only once; the id is returned even
     * if the NotificationManager is missing.
     */
    @NonNull
    @TargetApi(Build.VERSION_CODES.O)
    public final String createChannel() {
        String notificationChannelId = NOTIFICATION_CHANNEL_ID;
        NotificationManager notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(notificationChannelId);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(notificationChannelId, "Playback channel",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return notificationChannelId;
    }

    public final Notification buildTranscodingNotification(
            NotificationCompat.Builder builder) {
        Notification notification = builder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(service.getString(StringIds.cast_transcoding))
                .setSmallIcon(DrawableIds.ic_transcoding)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setDefaults(0)
                .setOngoing(true)
                .build();
        // defaults is zeroed on the built notification as well as through setDefaults(0).
        notification.defaults = 0;
        return notification;
    }

    public final Notification buildPlaybackNotification(NotificationCompat.Builder builder) {
        PlayCommand playCommand = service.currentSession();
        // With no session this returns null, and showNotification then posts nothing.
        if (playCommand == null) {
            return null;
        }

        Bitmap icon = currentIcon != null ? currentIcon : lastIcon;

        int playPauseIcon;
        String title;
        ServiceAction action;
        // A ready player gets a Pause button that sends PAUSE; any other state gets Play with
        // PLAY.
        if (service.getPlayer().isReady()) {
            playPauseIcon = DrawableIds.cast_ic_notification_pause;
            title = service.getString(StringIds.cast_pause);
            action = ServiceAction.PAUSE;
        } else {
            playPauseIcon = DrawableIds.cast_ic_notification_play;
            title = service.getString(StringIds.cast_play);
            action = ServiceAction.PLAY;
        }

        NotificationCompat.Action playPauseAction = this.createAction(playPauseIcon, title, action);

        // Throws if the application object is null or is not a DeltaTvApplication.
        Objects.requireNonNull((DeltaTvApplication) IptvApplication.getApp(service));
        Intent videoIntent = new Intent(service, VideoActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing VideoActivity forward instead of stacking a
        // new one.
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        videoIntent.setAction(Intent.ACTION_VIEW);

        Notification notification = builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(Utils.getChannelTitle(service, playCommand.request))
                .setContentIntent(PendingIntent.getActivity(this.service, 2, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setLargeIcon(icon)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())

                .addAction(createAction(DrawableIds.cast_ic_notification_skip_prev, service.getString(StringIds.cast_skip_prev),
                        ServiceAction.PREV))
                .addAction(playPauseAction)
                .addAction(createAction(DrawableIds.cast_ic_notification_disconnect, service.getString(StringIds.cast_notification_disconnect), ServiceAction.STOP))
                .addAction(createAction(DrawableIds.cast_ic_notification_skip_next, service.getString(StringIds.cast_skip_next),
                        ServiceAction.NEXT))

                .setSmallIcon(DrawableIds.ic_transcoding)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setDefaults(0)

                .setOngoing(true)
                .build();
        notification.defaults = 0;
        return notification;
    }

    public void scheduleUpdate() {
        // Only one update waits in the queue at a time, so a burst of calls leads to one rebuild.
        if (!handler.hasMessages(2))
            handler.sendEmptyMessage(2);
    }

    public final void showNotification() {
        // From Oreo on, the builder gets a channel id, and the channel is created if it is
        // missing.
        Notification notification = buildPlaybackNotification(ActionBarFocusFixer.IS_OREO ?
                new NotificationCompat.Builder(service, createChannel()) :
                new NotificationCompat.Builder(service));
        if (notification != null)
            service.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Downloads a logo at size 480 in the background, then stores it and reposts the notification
     * on the Handler's thread.
     */
    public class IconLoader extends AsyncTask<String, Object, Bitmap> {
        @Override
        public Bitmap doInBackground(String... params) {
            String url = params[0];
            // A URL that already has a bitmap returns it without downloading.
            if (url.equals(currentUrl) && currentIcon != null) {
                return currentIcon;
            }
            currentUrl = url;
            currentIcon = null;

            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                IconResolver resolver = IconResolver.getInstance(service);
                String iconUrl = resolver.getIconUrl(url, 480);
                URL urlAddress = new URL(iconUrl);
                connection = (HttpURLConnection) urlAddress.openConnection();
                connection.setDoInput(true);
                connection.connect();
                is = connection.getInputStream();
                // decodeStream returns null for data it can't decode, which ends the same way as a
                // failed load.
                return BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                Log.w("q", "Error loading icon", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Any exception, including a malformed URL from getIconUrl, ends here with null.
            return null;
        }

        @Override
        public void onPostExecute(Bitmap icon) {
            super.onPostExecute(icon);
            // A cancelled task gets onCancelled instead, so only loads that were not cancelled
            // land here; a null result also clears lastIcon.
            currentIcon = icon;
            lastIcon = icon;
            showNotification();
        }
    }
}
