/*
 * Makes sure the service has a player for the given codec and play-when-ready flag, stores the
 * resume position as pending, and then tells the player to resume.
 */
package app.core.playback;

import app.playback.model.VideoOptions;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class StartPlaybackRunnable implements Runnable {

    public final PlaybackService service;
    public final VideoOptions.Codec codec;
    public final boolean playWhenReady;
    public final PlaybackPosition position;

    public StartPlaybackRunnable(PlaybackService service, VideoOptions.Codec codec, boolean playWhenReady, PlaybackPosition position)
    {
        this.service = service;
        this.codec = codec;
        this.playWhenReady = playWhenReady;
        this.position = position;
    }

    @Override
    public void run() {
        PlaybackService.ensurePlayerFor(service, this.codec, this.playWhenReady);
        // The position is stored after the player is ensured and before onResume runs.
        this.service.pendingResume = this.position;
        this.service.player.onResume();
    }
}
