package app.playlist;

/**
 * A parsed playlist: its channels in file order and the EPG (url-tvg) source URLs it names.
 */
public interface ParsedPlaylist {
    ChannelInfo[] getChannels();

    /**
     * Never null; empty when the playlist names no EPG source.
     */
    String[] getEpgUrls();
}
