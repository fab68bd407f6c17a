package app.core;

/**
 * The search results: a channel list filtered by the search text (currentSearch), which the
 * activity sets and reloads while the user types.
 */
public class ChannelsSearchFragment extends ChannelListFragment
{
}
