/*
 * Reacts to a codec choice from the media controller by switching the service's codec, then taking
 * one of two paths. After that it updates the activity's codec display and shows the controller
 * with a timeout. The whole handler is skipped while the activity is finishing.
 */
package app.core.playback;

import app.player.vlc.CastRendererManager;
import app.playback.model.VideoOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class CodecToggleListener implements MediaControllerView.ViewCallback {
    public final VideoActivity activity;

    public CodecToggleListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCodecChanged(VideoOptions.Codec codec) {
        if (!activity.isFinishing()) {
            PlaybackService playbackService = activity.playbackService;
            playbackService.changeCodec(codec);
            boolean castConnected = ChromecastService.getInstance(playbackService).castConnected;
            // With a cast connection and any codec other than HARDWARE, the renderer is connected
            // with a PlaybackResultConsumer. Otherwise a CodecSwitchTask is posted under
            // TOGGLE_CODEC after 100 ms.
            if (castConnected && codec != VideoOptions.Codec.HARDWARE) {
                PlaybackResultConsumer resultConsumer = new PlaybackResultConsumer(playbackService, codec);

                CastRendererManager.getInstance(playbackService).connectRenderer(resultConsumer);
            } else {
                CodecSwitchTask startListener = new CodecSwitchTask(playbackService, codec);

                playbackService.getPlayer().messageQueue.postTaskDelayed(PlayerMessage.TOGGLE_CODEC, startListener, 100);
            }
            activity.setCodec(codec);
            activity.mediaController.showControllerWithTimeout();
        }
    }


}
