package app.core.playback;

import app.catchup.CatchupHelper;
import app.catchup.CatchupParams;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ChromecastStateUpdater implements Runnable {

    public final PlaybackService holder;
    public final CatchupParams catchup;

    public ChromecastStateUpdater(PlaybackService holder, CatchupParams catchup) {
        this.holder = holder;
        this.catchup = catchup;
    }

    /**
     * Shifts the catchup with a zero offset and the current cast state, then updates progress from
     * the catchup start; the progress step is skipped without an activity.
     */
    @Override
    public void run() {
        boolean castConnected =
                ChromecastService.getInstance(this.holder).castConnected;
        this.holder.setCurrentSession(CatchupHelper.shiftCatchupNow(this.holder.currentSession(),
                this.catchup, 0L, castConnected));
        if (this.holder.activity != null) {
            this.holder.activity.updateProgress(this.catchup.start);
        }
    }
}
