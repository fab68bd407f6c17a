package app.core.epg;

import app.core.factory.Utils;

/**
 * Immutable channel record. Equality covers all four fields.
 */
public final class ChannelInfo implements ChannelKey
{
	public final String name;
	public final String tvgId;
	public final String logo;
	public final int    number;

	public ChannelInfo(String name, String tvgId, String logo, int number)
	{
		this.name = name;
		this.tvgId = tvgId;
		this.logo = logo;
		this.number = number;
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
		return logo;
	}

	@Override
	public int getTvgShift()
	{
		return number;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(!(o instanceof ChannelInfo)) return false;
		ChannelInfo that = (ChannelInfo) o;
		return that.number == number
			&& Utils.equalsNullSafe(that.name, name)
			&& Utils.equalsNullSafe(that.tvgId, tvgId)
			&& Utils.equalsNullSafe(that.logo, logo);
	}

	@Override
	public int hashCode()
	{
		// Each string hash is weighted by 17 and added, which keeps the hash consistent with
		// equals. Number 1 with every string null gives 31.
		int result = number * 31;
		if(name != null) result += name.hashCode() * 17;
		if(tvgId != null) result += tvgId.hashCode() * 17;
		if(logo != null) result += logo.hashCode() * 17;
		return result;
	}
}
