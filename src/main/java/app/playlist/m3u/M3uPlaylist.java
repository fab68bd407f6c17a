/*
 * Holds the channels and EPG URLs read from one M3U playlist; getChannels and getEpgUrls return
 * the stored arrays themselves, so a caller's changes to them show in the playlist.
 */
package app.playlist.m3u;

import app.names.IconCache;
import app.playlist.ChannelInfo;
import app.playlist.ParsedPlaylist;

public final class M3uPlaylist implements ParsedPlaylist {
    public final M3uChannel[] channels;
    public final String[] epgUrls;

    public ChannelInfo[] getChannels() {
        return this.channels;
    }

    public M3uPlaylist(M3uChannel[] channels, String[] epgUrls, IconCache iconCache) {
        this.epgUrls = epgUrls;
        this.channels = channels;
    }

    public String[] getEpgUrls() {
        return this.epgUrls;
    }
}
