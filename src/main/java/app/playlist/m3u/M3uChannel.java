package app.playlist.m3u;

import app.core.factory.Utils;
import app.playlist.ChannelInfo;
import app.tvg.playlist.SourceKey;

/**
 * All fields are final except catchup and catchupSource.
 */
public class M3uChannel implements ChannelInfo {
    public final String name;
    public final String group;
    public final String url;
    public final int number;
    public final String icon;
    public final String epgId;
    public final int timeshiftDays;
    public final boolean locked;
    public final String tvgName;
    public SourceKey catchup;
    public String catchupSource;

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
     * Copies every field from another channel but replaces group and catchupSource.
     */
    public M3uChannel(ChannelInfo source, String group, String catchupSource) {
        this(source.getNumber(), source.getName(), source.getIcon(), group, source.getUrl(), source.getTvgId(), source.getTvgShift(), source.getTvgName(), source.isLocked(), catchupSource, source.getCatchup());
    }

    public SourceKey getCatchup() {
        return this.catchup;
    }

    /**
     * Leaves catchupSource null.
     */
    public M3uChannel(int number, String name, String icon, String group, String url, String epgId, int timeshiftDays, String tvgName, boolean locked, SourceKey catchup) {
        this(number, name, icon, group, url, epgId, timeshiftDays, tvgName, locked, (String)null, catchup);
    }

    public M3uChannel(int number, String name, String icon, String group, String url, String epgId, int timeshiftDays, String tvgName, boolean locked, String catchupSource, SourceKey catchup) {
        this.number = number;
        this.name = name;
        this.icon = icon;
        this.group = group;
        this.url = url;
        this.epgId = epgId;
        this.timeshiftDays = timeshiftDays;
        this.tvgName = tvgName;
        this.locked = locked;
        this.catchupSource = catchupSource;
        this.catchup = catchup;
    }

    public String getHttpUserAgent() {
        return this.catchupSource;
    }

    /**
     * url, locked and catchupSource take no part in equality. Every other field is compared, with
     * nulls counted equal to each other.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof M3uChannel)) {
            return false;
        } else {
            M3uChannel channel = (M3uChannel)other;
            return channel.number == this.number && channel.timeshiftDays == this.timeshiftDays && Utils.equalsNullSafe((Object) channel.name, (Object) this.name) && Utils.equalsNullSafe((Object) channel.icon, (Object) this.icon) && Utils.equalsNullSafe((Object) channel.group, (Object) this.group) && Utils.equalsNullSafe((Object) channel.epgId, (Object) this.epgId) && Utils.equalsNullSafe((Object) channel.tvgName, (Object) this.tvgName) && Utils.equalsNullSafe(channel.catchup, this.catchup);
        }
    }

    public String getUrl() {
        return this.url;
    }

    public int getTvgShift() {
        return this.timeshiftDays;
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
     * nothing and overflow wraps. Example: number 2 and timeshiftDays 3 start at 65. Because every
     * string field has the same weight, swapping name and group gives the same hash.
     */
    public int hashCode() {
        int hash = this.number * 31 + this.timeshiftDays;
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
