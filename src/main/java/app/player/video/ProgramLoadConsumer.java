package app.player.video;

import androidx.core.util.Consumer;

import app.core.playback.VideoPlayerView;

public class ProgramLoadConsumer implements Consumer {
    public final MediaPlayerController player;

    @Override
    public void accept(Object t) {
        var surfaceProvider = (VideoPlayerView) t;
        // The surface id returned by attach is kept, because detach needs it.
        player.surfaceId = surfaceProvider.addVideoSurface(player.surfaceCallback, new SurfaceConsumer(this));
    }

    public ProgramLoadConsumer(MediaPlayerController mediaPlayerController) {
        this.player = mediaPlayerController;
    }
}
