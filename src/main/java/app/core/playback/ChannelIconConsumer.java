/*
 * Receives the playback service once it is ready. If the activity has an overlay background image
 * and the service has a current session, it posts loading of that session's channel icon to the
 * main thread.
 */
package app.core.playback;

import androidx.core.util.Consumer;

import app.core.util.MainThread;
import app.playback.model.PlayCommand;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class ChannelIconConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public ChannelIconConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService service) {
        PlayCommand channelItem = service.currentSession();
        if (activity.overlayBackgroundImage != null && channelItem != null)
            MainThread.runOnMainThread(new IconLoadRunnable(this, channelItem));
    }
}
