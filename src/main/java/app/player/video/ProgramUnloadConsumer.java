package app.player.video;

import androidx.core.util.Consumer;

import app.core.playback.VideoPlayerView;

public class ProgramUnloadConsumer implements Consumer {
    public final MediaPlayerController player;

    @Override
    public void accept(Object t) {
        var surfaceProvider = (VideoPlayerView) t;
        // Detach must come before the reset, since it needs the surface id that attach returned.
        surfaceProvider.removeVideoSurface(player.surfaceId, player.surfaceCallback);
        player.surfaceId = 0;
    }

    public ProgramUnloadConsumer(MediaPlayerController mediaPlayerController) {
        this.player = mediaPlayerController;
    }
}
