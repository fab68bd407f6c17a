/*
 * Loads the current channel's logo into the activity's overlay background image on the calling
 * thread, or clears the image when the request has no logo.
 */
package app.core.playback;

import android.util.Log;

import java.net.URISyntaxException;

import app.playback.model.PlayCommand;
import app.core.image.IconLoader;
import app.core.image.IconResolver;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class IconLoadRunnable implements Runnable {
    public final ChannelIconConsumer outer;
    public final PlayCommand channelItem;

    public IconLoadRunnable(ChannelIconConsumer outer, PlayCommand channelItem) {
        this.outer = outer;
        this.channelItem = channelItem;
    }

    @Override
    public void run() {
        try {
            if (false)
                throw new URISyntaxException("", "");
            String logo = channelItem.request.logo;
            if (logo != null) {
                // The logo is turned into an icon URL with the argument 480, then Picasso loads
                // that URL into the overlay image with no callback.
                String url = IconResolver.getInstance(outer.activity).getIconUrl(logo, 480);
                IconLoader.getPicasso(outer.activity)
                        .load(url)
                        .into(outer.activity.overlayBackgroundImage, null);
            } else
                outer.activity.overlayBackgroundImage.setImageDrawable(null);
        } catch (URISyntaxException e) {
            Log.e(VideoActivity.TAG, "Error retrieve icon", e);
        }
    }
}
