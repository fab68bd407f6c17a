package app.core.playback;

import a.b.a.b.c.g.q.d_2;
import a.b.a.b.c.g.q.b_2;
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
        d_2 context =
                ChromecastService.getInstance(this.holder.service).getSessionContext();
        if (context != null) {
            b_2 remote = context.h();
            Utils.checkMainThread("Must be called from the main thread.");
            remote.m.remove(this.holder);
        }
    }
}
