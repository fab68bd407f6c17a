/*
 * Reports a hardware decoder failure to the user with a long toast, shown through the playback
 * service's context.
 */
package app.core.playback;

import android.widget.Toast;

import androidx.core.util.Consumer;

import app.core.StringIds;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class HwDecoderErrorConsumer implements Consumer<VideoPlayerView> {

    public final PlaybackService service;

    public HwDecoderErrorConsumer(PlaybackService service) {
        this.service = service;
    }

    /**
     * The view argument is ignored.
     */
    @Override
    public void accept(VideoPlayerView videoPlayerView) {
        Toast.makeText(this.service,
                StringIds.toast_hw_decoder_error, Toast.LENGTH_LONG).show();
    }
}
