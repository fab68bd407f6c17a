/*
 * Shows the channel list inside the player and turns row binds and taps into schedule views,
 * selection tracking and playback. The click listener built in createAdapter reads the
 * GuideViewModel that onActivityCreated fetches. openNext, openPrevious and openByNumber each turn
 * a target into an adapter position and pass it to openChannel, doing nothing when the lookup
 * gives -1. onCreate may replace the fragment arguments from the launching intent before the base
 * class runs.
 */
package ru.bellevio.android.iptv.common.player.channels;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.core.ChannelListFragment;
import app.core.settings.GuideViewModel;
import app.core.util.AppPrefs;
import app.channel.list.ChannelAdapter;
import app.player.channels.ChannelListAdapter;
import app.player.channels.ChannelSelectionObserver;
import app.playback.model.PlayCommand;

/**
 * Channel list shown inside the player. adapter is always used as a ChannelListAdapter, and
 * every cast in this class relies on that.
 */
public class PlayerChannelsFragment extends ChannelListFragment {
    /**
     * Position to select once the activity exists; any negative value means none.
     */
    public int pendingPosition = -1;
    public boolean selectionMode;
    public GuideViewModel channelsViewModel;

    @Override
    public ChannelListAdapter createAdapter() {
        final ChannelListAdapter adapter = new ChannelListAdapter(getActivity(),
                getPreferences().isShowChannelNumbers(),
                favorites, category, true);

        adapter.actionListener = new ChannelAdapter.ItemClickListener() {
            @Override
            public boolean onBindMoreButton(Cursor cursor, View view) {
                // Outside selection mode the row keeps its normal more button. In selection mode
                // the result says whether this row's channel is the one in the current guide
                // state, and only that row gets an observer that follows later guide changes.
                if (!selectionMode) {
                    return false;
                }

                int position = cursor.getPosition();
                long channelId = adapter.getItemId(position);
                GuideViewModel.GuideInfo guideState = channelsViewModel.guideState.getValue();
                boolean playing = guideState != null && guideState.channelId == channelId;
                if (playing) {
                    long selectedChannelId = adapter.getItemId(position);
                    channelsViewModel.guideState.observe(PlayerChannelsFragment.this, new ChannelSelectionObserver(PlayerChannelsFragment.this, selectedChannelId, view));
                }

                return playing;
            }

            @Override
            public void onItemClick(int position, View view) {
                showSchedule(position);

                // In selection mode the row is marked selected at once, and an observer tied to
                // this fragment's lifecycle follows the guide state for that channel.
                if (selectionMode) {
                    view.setSelected(true);
                    long channelId = adapter.getItemId(position);
                    channelsViewModel.guideState.observe(PlayerChannelsFragment.this, new ChannelSelectionObserver(PlayerChannelsFragment.this, channelId, view));
                }
            }
        };

        return adapter;
    }

    @Override
    public ChannelListAdapter getAdapter() {
        return (ChannelListAdapter) adapter;
    }

    @Override
    public ChannelAdapter getChannelsAdapter() {
        return (ChannelListAdapter) adapter;
    }

    /**
     * Plays the channel after the selected one; -1 from the adapter means there is none.
     */
    public void openNext() {
        final int position = getAdapter().getNextIndex();
        if (position != -1)
            openChannel(position);
    }

    public void openPrevious() {
        final ChannelListAdapter adapter = getAdapter();
        int position = adapter.getPositionByNumber(adapter.previousPosition);
        if (position != -1)
            openChannel(position);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Applied before super.onActivityCreated, and only for a non-negative pendingPosition.
        if (pendingPosition >= 0) {
            getAdapter().selectPosition(pendingPosition);
        }

        // Scoped to the activity, so fragments of the same activity share one instance. Both list
        // callbacks dereference it in selection mode.
        channelsViewModel = ViewModelProviders.of(requireActivity()).get(GuideViewModel.class);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Activity activity = requireActivity();

        // The arguments are replaced from the launching intent only when the list is not set to
        // show all channels; a null PlayCommand leaves them as they are. This runs before
        // super.onCreate so the base class sees the new arguments.
        if (!"channel_list_content_all".equals(AppPrefs.getInstance(activity).prefs
                .getString("channel_list_content", "channel_list_content_all"))) {
            PlayCommand intentInfo = PlayCommand.fromIntent(activity.getIntent(), requireContext());
            if (intentInfo != null)
                putArguments(intentInfo.request.playlistId, intentInfo.request.category, intentInfo.request.favorites);
        }

        super.onCreate(savedInstanceState);

        ChannelListAdapter adapter = getAdapter();
        // True on a fresh start, false when the fragment is restored from saved state.
        adapter.repeatChannelOnRemoval = savedInstanceState == null;
    }

    public boolean openByNumber(int number) {
        ChannelListAdapter adapter = getAdapter();
        // -1 is the fallback for a number with no entry.
        int position = adapter.numberToPosition.get(number, -1);
        if (position != -1) {
            openChannel(position);
            return true;
        }

        return false;
    }
}
