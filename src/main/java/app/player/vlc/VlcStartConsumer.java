package app.player.vlc;

import androidx.core.util.Consumer;

import app.core.playback.VideoPlayerView;

import org.videolan.libvlc.MediaPlayer;

/**
 * Callback handed to connectRenderer; once the video view exists, it stores whatever attach
 * returns on the owner's surfaceId.
 */
public class VlcStartConsumer implements Consumer<VideoPlayerView> {

    public final VlcPlayer owner;

    public final MediaPlayer player;

    public final Runnable onStarted;

    public VlcStartConsumer(VlcPlayer owner, MediaPlayer player, Runnable onStarted) {
        this.owner = owner;
        this.player = player;
        this.onStarted = onStarted;
    }

    @Override
    public void accept(VideoPlayerView videoPlayerView) {
        this.owner.surfaceId = videoPlayerView.addVideoSurface(null, new SurfaceAttacher(this,
            videoPlayerView));
    }
}
