/*
 * Unregisters a cast listener from the media queue of the remote media client that the Chromecast
 * service holds for the listener's own service.
 */
package app.core.playback;

import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ChromecastListenerRemover implements Runnable {

    public final PlaybackService.CastListener listener;

    public ChromecastListenerRemover(PlaybackService.CastListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        RemoteMediaClient context =
                ChromecastService.getInstance(this.listener.service).getRemoteMediaClient();
        // With no remote media client there is no queue to detach from, so nothing is done.
        if (context != null) {
            MediaQueue remote = context.getMediaQueue();
            remote.unregisterCallback(this.listener);
        }
    }
}
