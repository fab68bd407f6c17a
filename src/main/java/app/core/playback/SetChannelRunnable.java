package app.core.playback;

import app.playback.model.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.MediaControllerFragment;

/**
 * Sets the channel on the fragment's current view when run. _controllerView must be non-null by then.
 */
public class SetChannelRunnable implements Runnable {
    public final MediaControllerFragment fragment;
    public final PlaybackRequest channel;

    public SetChannelRunnable(MediaControllerFragment fragment, PlaybackRequest channel) {
        this.fragment = fragment;
        this.channel = channel;
    }
    
    @Override
    public void run() {
        fragment._controllerView.setChannel(channel);
    }
}
