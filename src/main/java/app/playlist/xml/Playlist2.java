package app.playlist.xml;

import app.names.IconCache;
import app.playlist.ChannelInfo;
import app.playlist.ParsedPlaylist;
import app.util.StringUtils;

/**
 * Wraps already parsed items. The resolver is accepted but not kept.
 */
public class Playlist2 implements ParsedPlaylist
{
	public final PlaylistItem[] items;

	public Playlist2(PlaylistItem[] items, IconCache resolver)
	{
		this.items = items;
	}

	@Override
	public ChannelInfo[] getChannels()
	{
		// Returns the held array itself, not a copy.
		return items;
	}

	@Override
	public String[] getEpgUrls()
	{
		return StringUtils.EMPTY;
	}
}
