package app.playlist.db;

import android.content.ContentUris;
import android.net.Uri;

public class ProviderUris {
    public final Uri baseUri;

    public ProviderUris(String providerAuthority) {
        baseUri = Uri.parse("content://" + providerAuthority);
    }

    public Uri channelPreferencesUri() {
        return baseUri.buildUpon().appendPath("channel_preferences").build();
    }

    public Uri channelsUri() {
        return baseUri.buildUpon().appendPath("channels").build();
    }

    public Uri tvgSourcesUri() {
        return baseUri.buildUpon().appendPath("tvg_sources").build();
    }

    public Uri udpProxiesUri() {
        return baseUri.buildUpon().appendPath("udp_proxies").build();
    }

    public Uri playlistsUri() {
        return baseUri.buildUpon().appendPath("playlists").build();
    }

    /**
     * Example: id 5 gives <base>/playlists/5.
     */
    public Uri playlistUri(long id) {
        return ContentUris.withAppendedId(playlistsUri(), id);
    }
}
