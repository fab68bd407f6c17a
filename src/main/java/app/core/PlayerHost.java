/*
 * Contract for a screen that hosts channel lists, so the lists can ask it to play, show schedules,
 * manage icons and parental control, and report the current source; it also receives the adapter's
 * logo callbacks.
 */
package app.core;

import app.channel.list.ChannelAdapter;
import e.a.a.a.a.dialogs.DialogHelper;
import app.playback.model.PlayCommand;

import java.util.List;

public interface PlayerHost extends ChannelAdapter.LogoListener
{
    DialogHelper getDialogHelper();

    void showSchedule(long channelId, int channelNumber, String channelName);

    void play(PlayCommand command);

    void toggleParentalControl(List<Integer> positions);

    void changeChannelIcon(String channelName);

    void onPlayStarted();

    boolean canChangeChannelIcon();

    boolean hasChannelContextMenu();
    long getCurrentSourceId();
}
