package app.core.playback;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ActivityResumeTask implements PlayerTask {

    public final PlaybackService.ActivityCallbacks service;

    public ActivityResumeTask(PlaybackService.ActivityCallbacks service) {
        this.service = service;
    }

    /**
     * Toggles only while no cast is connected and the player reports a paused state.
     */
    @Override
    public void run(PlaybackController player) {
        if (!ChromecastService.getInstance(this.service.service).castConnected &&
                player.isPaused()) {
            player.togglePlayback();
        }
    }
}
