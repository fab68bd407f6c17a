/*
 * Turns the Boolean outcome of a playback attempt into action. Success switches the service to the
 * stored codec through toggleCodec, and failure sends Error and then Stopped to the service's
 * listeners.
 */
package app.core.playback;

import androidx.core.util.Consumer;

import app.playback.model.VideoOptions;
import e.a.a.a.a.l0.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class PlaybackResultConsumer implements Consumer<Boolean> {

    public final PlaybackService service;
    public final VideoOptions.Codec codec;

    public PlaybackResultConsumer(PlaybackService service, VideoOptions.Codec codec) {
        this.service = service;
        this.codec = codec;
    }

    @Override
    public void accept(Boolean result) {
        // The Boolean is unboxed here, so a null result throws NullPointerException.
        if (result) {
            PlaybackService.toggleCodec(this.service, this.codec);
        } else {
            this.service.listeners.onEvent(PlayerEvent.Error);
            this.service.listeners.onEvent(PlayerEvent.Stopped);
        }
    }
}
