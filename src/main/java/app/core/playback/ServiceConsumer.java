/*
 * Once the playback service is available, posts the given player task to the player's message
 * queue for immediate handling.
 */
package app.core.playback;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ServiceConsumer implements Consumer<PlaybackService> {

    public final PlayerTask listener;

    public ServiceConsumer(MediaControllerView view, PlayerTask listener) {
        this.listener = listener;
    }

    @Override
    public void accept(PlaybackService playbackService) {
        playbackService.getPlayer().messageQueue.postTaskNow(listener);
    }
}
