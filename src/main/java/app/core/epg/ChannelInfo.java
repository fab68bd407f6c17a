/*
 * Immutable channel key with a name, tvg id, tvg name and integer shift, all set once in the
 * constructor and returned as they are by the ChannelKey getters. All four fields take part in
 * equals and hashCode, so two instances with the same values match as map or set keys.
 */
package app.core.epg;

import app.core.factory.Utils;

public final class ChannelInfo implements ChannelKey
{
	public final String name;
	public final String tvgId;
	public final String tvgName;
	public final int    tvgShift;

	public ChannelInfo(String name, String tvgId, String tvgName, int tvgShift)
	{
		this.name = name;
		this.tvgId = tvgId;
		this.tvgName = tvgName;
		this.tvgShift = tvgShift;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getTvgId()
	{
		return tvgId;
	}

	@Override
	public String getTvgName()
	{
		return tvgName;
	}

	@Override
	public int getTvgShift()
	{
		return tvgShift;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		// Only another ChannelInfo can match, and because the class is final no subclass can make
		// the comparison one-sided.
		if(!(o instanceof ChannelInfo)) return false;
		ChannelInfo that = (ChannelInfo) o;
		return that.tvgShift == tvgShift
			&& Utils.equalsNullSafe(that.name, name)
			&& Utils.equalsNullSafe(that.tvgId, tvgId)
			&& Utils.equalsNullSafe(that.tvgName, tvgName);
	}

	@Override
	public int hashCode()
	{
		// Each string hash is weighted by 17 and added, which keeps the hash consistent with
		// equals. tvgShift 1 with every string null gives 31.
		int result = tvgShift * 31;
		// Example: with shift 0 and only name set to "a", the result is 97 times 17, which is
		// 1649.
		if(name != null) result += name.hashCode() * 17;
		if(tvgId != null) result += tvgId.hashCode() * 17;
		if(tvgName != null) result += tvgName.hashCode() * 17;
		return result;
	}
}
