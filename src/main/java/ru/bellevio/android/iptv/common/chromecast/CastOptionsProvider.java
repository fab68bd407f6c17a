/*
 * Configures the Cast framework for the app. It uses the default media receiver, and its media
 * notification offers a play/pause toggle and stop-casting, both shown in the compact view.
 * Tapping the notification opens VideoActivity, which also serves as the expanded controller, and
 * an image picker chooses artwork from the cast media's metadata. getCastOptions builds the
 * notification options first, wraps them with the picker into media options, then wraps those into
 * the cast options. No additional session providers are supplied.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;

import app.core.DrawableIds;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Cast options provider.
 */
public class CastOptionsProvider implements OptionsProvider {
    /**
     * Chooses artwork from the metadata's image list by position. With two or more images and a
     * non-zero hint type it takes the second image; in every other case with images it takes the
     * first.
     */
    public static class CastImageProvider extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata castMetadata, @NonNull ImageHints imageHints) {
            if (castMetadata != null && castMetadata.hasImages()) {
                List<WebImage> images = castMetadata.getImages();
                // A single image, or hint type 0, takes the first image; otherwise the second one
                return images.size() == 1 || imageHints.getType() == 0 ? images.get(0) : images.get(1);
            }
            // Null metadata, or metadata without images, gives no image at all.
            return null;
        }
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        String playActivityId = VideoActivity.class.getName();

        // The int array holds indices into the action list, so both the toggle at index 0 and the
        // stop at index 1 are shown in the compact notification.
        NotificationOptions.Builder notificationBuilder = new NotificationOptions.Builder()
                .setActions(Arrays.asList(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK, MediaIntentReceiver.ACTION_STOP_CASTING),
                        new int[]{0, 1})
                .setTargetActivityClassName(playActivityId);
        // The small icon is fixed to the pause drawable and does not follow the playback state.
        notificationBuilder.setSmallIconDrawableResId(DrawableIds.cast_ic_notification_pause);
        NotificationOptions notificationOptions = notificationBuilder.build();

        ImagePicker imagePicker = new CastImageProvider();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(playActivityId)
                .setImagePicker(imagePicker)
                .build();
        // The stock receiver is used, so what the app adds to the media travels only in standard
        // MediaInfo fields and custom data.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the Cast one.
        return null;
    }
}
