package app.player.video;

import androidx.core.util.Consumer;

import app.core.playback.VideoPlayerView;

public class ProgramLoadConsumer implements Consumer {
    public final MediaPlayerController player;

    @Override
    public void accept(Object t) {
        var surfaceProvider = (VideoPlayerView) t;
        // The result is unused. The call throws if state is null.
        player.state.name();
        // The mode returned by attach is kept, because detach needs it.
        player.surfaceId = surfaceProvider.addVideoSurface(player.surfaceCallback, new SurfaceConsumer(this));
    }

    public ProgramLoadConsumer(MediaPlayerController mediaPlayerController) {
        this.player = mediaPlayerController;
    }
}
