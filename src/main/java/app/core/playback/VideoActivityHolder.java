/*
 * Lets the video activity be passed where the media controller expects a ControllerCallback; it
 * adds no methods of its own.
 */
package app.core.playback;

import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Holds the activity object.
 */
public class VideoActivityHolder implements MediaControllerView.ControllerCallback {
    public final VideoActivity activity;

    public VideoActivityHolder(VideoActivity activity) {
        this.activity = activity;
    }
}
