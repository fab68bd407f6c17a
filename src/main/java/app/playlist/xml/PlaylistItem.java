/*
 * Playlist channel built from one XML track. It is numbered by position and filled in field by
 * field as elements are read. ChannelInfo getters the track has no data for return fixed values:
 * no tvg id, zero shift, no catch-up, no user agent, and never locked.
 */
package app.playlist.xml;

import app.core.factory.Utils;
import app.playlist.ChannelInfo;
import app.tvg.playlist.SourceKey;
import app.util.StringUtils;

public class PlaylistItem implements ChannelInfo
{
	public final int number;
	public       String       name;
	public       String       icon;
	public       String       group;
	public       String       url;

	public PlaylistItem(int number)
	{
		this.number = number;
	}

	@Override
	public String getUrl()
	{
		return url;
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	@Override
	public String getTvgName()
	{
		// The tvg name is derived from the display name by normalizing and trimming it.
		return StringUtils.normalize(getName()).trim();
	}

	@Override
	public SourceKey getCatchup()
	{
		return null;
	}

	@Override
	public String getHttpUserAgent()
	{
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(!(o instanceof PlaylistItem)) return false;
		PlaylistItem that = (PlaylistItem) o;
		// Equal only when the number and all four strings match.
		return that.number == number
			&& Utils.equalsNullSafe(that.name, name)
			&& Utils.equalsNullSafe(that.icon, icon)
			&& Utils.equalsNullSafe(that.group, group)
			&& Utils.equalsNullSafe(that.url, url);
	}

	@Override
	public int hashCode()
	{
		// The strings are summed without weights; number 2 with every string null gives 62.
		// Because name, icon, group and url are mutable, changing one after the item is placed in
		// a hash set or map changes its hash.
		int result = number * 31;
		if(name != null) result += name.hashCode();
		if(icon != null) result += icon.hashCode();
		if(group != null) result += group.hashCode();
		if(url != null) result += url.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		// A null name prints as "null" here, while getName returns an empty string.
		return Integer.toString(number)
			+ ' ' + name;
	}

	@Override
	public int getNumber()
	{
		return number;
	}

	@Override
	public String getName()
	{
		// A missing title reads as an empty string, so getTvgName never passes null to
		// normalize.
		return name == null ? "" : name;
	}

	@Override
	public String getTvgId()
	{
		return null;
	}

	@Override
	public int getTvgShift()
	{
		return 0;
	}

	@Override
	public String getIcon()
	{
		return icon;
	}

	@Override
	public String getGroup()
	{
		return group;
	}
}
