package app.core.playback;

import shared.cast.media.CastConnection;
import shared.cast.media.CastRemoteClient;
import app.core.factory.Utils;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ChromecastListenerRemover implements Runnable {

    public final PlaybackService.CastListener holder;

    public ChromecastListenerRemover(PlaybackService.CastListener holder) {
        this.holder = holder;
    }

    /**
     * Does nothing without a cast session. The thread check runs before removal, so an off-main
     * call fails before the listener list changes.
     */
    @Override
    public void run() {
        CastConnection context =
                ChromecastService.getInstance(this.holder.service).getSessionContext();
        if (context != null) {
            CastRemoteClient remote = context.getRemoteClient();
            Utils.checkMainThread("Must be called from the main thread.");
            remote.listeners.remove(this.holder);
        }
    }
}
