/*
 * Holds final references to a playlist, one of its channels and the playback request read for that
 * channel, as returned by the channel loader.
 */
package app.core.settings;

import ru.bellevio.android.iptv.common.loader.Playlist;

import app.playback.model.PlaybackRequest;

@SuppressWarnings("unused")
public class ChannelInfo {
    public final Playlist playlist;
    public final app.playlist.ChannelInfo channel;
    public final PlaybackRequest extras;

    public ChannelInfo(Playlist playlist, app.playlist.ChannelInfo channel, PlaybackRequest extras) {
        this.playlist = playlist;
        this.channel = channel;
        this.extras = extras;
    }
}
