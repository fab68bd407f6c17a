package app.core.playback;

import app.playback.model.VideoOptions;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class StartPlaybackRunnable implements Runnable {

    public final PlaybackService service;
    public final VideoOptions.Codec item;
    public final boolean resume;
    public final PlaybackPosition state;

    public StartPlaybackRunnable(PlaybackService service, VideoOptions.Codec item, boolean resume, PlaybackPosition state)
    {
        this.service = service;
        this.item = item;
        this.resume = resume;
        this.state = state;
    }

    /**
     * Ensures a player exists for the codec first, then stores the resume position, then calls
     * onResume.
     */
    @Override
    public void run() {
        PlaybackService.ensurePlayerFor(service, this.item, this.resume);
        this.service.pendingResume = this.state;
        this.service.player.onResume();
    }
}
