/*
 * Applies a catchup shift to the service's current session and then moves the attached activity's
 * progress display to the catchup start time.
 */
package app.core.playback;

import app.catchup.CatchupHelper;
import app.catchup.CatchupParams;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class CatchupShiftRunnable implements Runnable {

    public final PlaybackService service;
    public final CatchupParams catchup;

    public CatchupShiftRunnable(PlaybackService service, CatchupParams catchup) {
        this.service = service;
        this.catchup = catchup;
    }

    @Override
    public void run() {
        boolean castConnected =
                ChromecastService.getInstance(this.service).castConnected;
        // The session is shifted with an offset of 0L and the cast state read just above, and the
        // returned session replaces the current one.
        this.service.setCurrentSession(CatchupHelper.shiftCatchupNow(this.service.currentSession(),
                this.catchup, 0L, castConnected));
        // With no activity attached, only the session changes.
        if (this.service.activity != null) {
            this.service.activity.updateProgress(this.catchup.start);
        }
    }
}
