/*
 * Stops playback when the activity pauses, but only if no Chromecast is connected, the
 * "background_play" preference is off and the service is not yet released.
 */
package app.core.playback;

import app.core.util.AppPrefs;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ActivityPauseTask implements PlayerTask {

    public final PlaybackService.ActivityCallbacks service;

    public ActivityPauseTask(PlaybackService.ActivityCallbacks service) {
        this.service = service;
    }

    @Override
    public void run(PlaybackController player) {
        // The preference defaults to false, so an unset "background_play" still lets this stop
        // playback.
        if (!ChromecastService.getInstance(this.service.service).castConnected &&
                !AppPrefs.getInstance(this.service.service).prefs.getBoolean("background_play", false)
                && !this.service.service.released) {
            player.stopPlayback();
        }
    }
}
