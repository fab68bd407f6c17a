/*
 * Exposes the parsed playlist items as the playlist's channels, returning the same array it was
 * given, and reports no EPG URLs.
 */
package app.playlist.xml;

import app.names.IconCache;
import app.playlist.ChannelInfo;
import app.playlist.ParsedPlaylist;
import app.util.StringUtils;

public class XspfPlaylist implements ParsedPlaylist
{
	public final PlaylistItem[] items;

	public XspfPlaylist(PlaylistItem[] items, IconCache resolver)
	{
		this.items = items;
	}

	@Override
	public ChannelInfo[] getChannels()
	{
		return items;
	}

	@Override
	public String[] getEpgUrls()
	{
		return StringUtils.EMPTY;
	}
}
