/*
 * Read-only view of a playlist channel beyond what ChannelKey gives; EMPTY is a shared zero-length
 * array for returning no channels.
 */
package app.playlist;

import app.core.epg.ChannelKey;
import app.tvg.playlist.SourceKey;

public interface ChannelInfo extends ChannelKey {
    ChannelInfo[] EMPTY = new ChannelInfo[0];

    int getNumber();

    boolean isLocked();

    SourceKey getCatchup();

    String getHttpUserAgent();

    String getUrl();

    String getIcon();

    String getGroup();

    String getTvgName();
}
