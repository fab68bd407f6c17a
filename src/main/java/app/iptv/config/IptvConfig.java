/*
 * Plain data holder for a parsed IPTV configuration and the warning keys gathered while reading
 * it; IptvConfigParser fills a fresh instance, replacing each empty list with the entries it
 * accepted and setting the access-time bounds and proxy flag it derived.
 */
package app.iptv.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IptvConfig {
    /**
     * Immutable empty lists until the parser assigns one new ArrayList per section.
     */
    public List<Playlist> playlists = Collections.emptyList();
    public List<EpgSource> epgSources = Collections.emptyList();
    public List<UdpProxy> udpProxies = Collections.emptyList();
    public List<Preference> preferences = Collections.emptyList();

    public List<String> warnings = new ArrayList<>();

    public long minAccessTime;
    public long maxAccessTime;

    public boolean proxiesEnabled;

    public static class Playlist {
        public String name;
        public long accessTime;
        public String url;
        /**
         * Stays -1 when the playlist has no CatchupType element.
         */
        public int catchupType = -1;
        public String catchupTemplate;
        public int catchupDays;

    }

    public static class EpgSource {
        public boolean active;
        public String url;
    }

    public static class UdpProxy {
        public String name;
        public String host;
        public int port;
        public int type;
        public boolean enabled;
    }

    public static class Preference {
        public String channelName;
        public String channelUrl;
        public int favorite;
        public int parentalControl;
        /**
         * -1 means no sort position; the parser keeps a preference on sortId alone only when it is
         * 0 or higher.
         */
        public int sortId = -1;

        @Override
        public String toString() {
            return "channelName: " + channelName + " channelUrl: " + channelUrl + " favorite: " + favorite + " parentalControl: " + parentalControl
                    + " sortId: " + sortId;
        }
    }
}
