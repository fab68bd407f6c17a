/*
 * Restarts playback with a given codec: it asks the service to prepareResume first, then starts
 * playback with that codec and true as the third argument.
 */
package app.core.playback;

import app.playback.model.VideoOptions;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class CodecSwitchTask implements PlayerTask {

    public final VideoOptions.Codec codec;
    public final PlaybackService service;

    public CodecSwitchTask(PlaybackService service, VideoOptions.Codec codec) {
        this.service = service;
        this.codec = codec;
    }

    @Override
    public void run(PlaybackController player) {
        this.service.prepareResume();
        PlaybackService.startPlayback(this.service, this.codec, true);
    }
}
