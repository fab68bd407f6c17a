package app.core.playback;

import android.widget.Toast;

import androidx.core.util.Consumer;

import app.core.StringIds;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class HwDecoderErrorConsumer implements Consumer<VideoPlayerView> {

    public final PlaybackService holder;

    public HwDecoderErrorConsumer(PlaybackService holder) {
        this.holder = holder;
    }

    /**
     * The view argument is ignored.
     */
    @Override
    public void accept(VideoPlayerView videoPlayerView) {
        Toast.makeText(this.holder,
                StringIds.toast_hw_decoder_error, Toast.LENGTH_LONG).show();
    }
}
