package app.core.settings;

import ru.bellevio.android.iptv.common.loader.Playlist;

import app.playback.model.PlaybackRequest;
import app.playlist.Channel;

@SuppressWarnings("unused")
public class ChannelInfo {
    public final Playlist playlist;
    public final Channel channel;
    public final PlaybackRequest extras;

    public ChannelInfo(Playlist playlist, Channel channel, PlaybackRequest extras) {
        this.playlist = playlist;
        this.channel = channel;
        this.extras = extras;
    }
}
