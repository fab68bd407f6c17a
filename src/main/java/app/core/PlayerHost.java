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
    DialogHelper getDialogHelper();

    void saveEntry(long playlistId, int playlistItemId, String url);

    void play(PlayCommand command);

    void setSelectedIds(List<Integer> selectedIds);

    void onServiceSelected(String title);

    void onPlayStarted();

    boolean isChecked();

    boolean isPlaying();
    long getCurrentSourceId();
}
