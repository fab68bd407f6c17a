package app.playlist.m3u;

import app.core.factory.Utils;
import app.playlist.ChannelInfo;
import app.tvg.playlist.SourceKey;

/**
 * All fields are final except catchup and httpUserAgent.
 */
public class M3uChannel implements ChannelInfo {
    public final String name;
    public final String group;
    public final String url;
    public final int number;
    public final String icon;
    public final String epgId;
    public final int tvgShift;
    public final boolean locked;
    public final String tvgName;
    public SourceKey catchup;
    public String httpUserAgent;

    public int getNumber() {
        return this.number;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public String getTvgId() {
        return this.epgId;
    }

    /**
     * Copies every field from another channel but replaces group and httpUserAgent.
     */
    public M3uChannel(ChannelInfo source, String group, String httpUserAgent) {
        this(source.getNumber(), source.getName(), source.getIcon(), group, source.getUrl(), source.getTvgId(), source.getTvgShift(), source.getTvgName(), source.isLocked(), httpUserAgent, source.getCatchup());
    }

    public SourceKey getCatchup() {
        return this.catchup;
    }

    /**
     * Leaves httpUserAgent null.
     */
    public M3uChannel(int number, String name, String icon, String group, String url, String epgId, int tvgShift, String tvgName, boolean locked, SourceKey catchup) {
        this(number, name, icon, group, url, epgId, tvgShift, tvgName, locked, null, catchup);
    }

    public M3uChannel(int number, String name, String icon, String group, String url, String epgId, int tvgShift, String tvgName, boolean locked, String httpUserAgent, SourceKey catchup) {
        this.number = number;
        this.name = name;
        this.icon = icon;
        this.group = group;
        this.url = url;
        this.epgId = epgId;
        this.tvgShift = tvgShift;
        this.tvgName = tvgName;
        this.locked = locked;
        this.httpUserAgent = httpUserAgent;
        this.catchup = catchup;
    }

    public String getHttpUserAgent() {
        return this.httpUserAgent;
    }

    /**
     * url, locked and httpUserAgent take no part in equality. Every other field is compared, with
     * nulls counted equal to each other.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof M3uChannel)) {
            return false;
        } else {
            M3uChannel channel = (M3uChannel)other;
            return channel.number == this.number && channel.tvgShift == this.tvgShift && Utils.equalsNullSafe(channel.name, this.name) && Utils.equalsNullSafe(channel.icon, this.icon) && Utils.equalsNullSafe(channel.group, this.group) && Utils.equalsNullSafe(channel.epgId, this.epgId) && Utils.equalsNullSafe(channel.tvgName, this.tvgName) && Utils.equalsNullSafe(channel.catchup, this.catchup);
        }
    }

    public String getUrl() {
        return this.url;
    }

    public int getTvgShift() {
        return this.tvgShift;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * Uses only the fields that equals compares, so equal channels hash alike. A null field adds
     * nothing and overflow wraps. Example: number 2 and tvgShift 3 start at 65. Because every
     * string field has the same weight, swapping name and group gives the same hash.
     */
    public int hashCode() {
        int hash = this.number * 31 + this.tvgShift;
        if (this.name != null) {
            hash += this.name.hashCode() * 17;
        }

        if (this.icon != null) {
            hash += this.icon.hashCode() * 17;
        }

        if (this.group != null) {
            hash += this.group.hashCode() * 17;
        }

        if (this.epgId != null) {
            hash += this.epgId.hashCode() * 17;
        }

        if (this.tvgName != null) {
            hash += this.tvgName.hashCode() * 17;
        }

        if (this.catchup != null) {
            hash += this.catchup.hashCode() * 17;
        }

        return hash;
    }

    public String getTvgName() {
        return this.tvgName;
    }

    /**
     * For example "5 News".
     */
    public String toString() {
        return Integer.toString(this.number) + " " + this.name;
    }
}
