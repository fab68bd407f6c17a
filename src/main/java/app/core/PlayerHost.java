package app.core;

import app.channel.list.ChannelAdapter;
import e.a.a.a.a.dialogs.DialogHelper;
import app.playback.model.PlayCommand;

import java.util.List;

/**
 * Host for the player; as a ChannelAdapter.LogoListener it also receives logo callbacks.
 */
public interface PlayerHost extends ChannelAdapter.LogoListener
{
    DialogHelper getPlaylist();

    void saveEntry(long playlistId, int playlistItemId, String url);

    void setFilter(PlayCommand command);

    void setSelectedIds(List<Integer> selectedIds);

    void setTitle(String title);

    void refresh();

    boolean isChecked();

    boolean isPlaying();
    long getTimestamp();
}
