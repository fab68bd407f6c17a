/*
 * Embeds a PlayerChannelsFragment from its own layout and subscribes to that fragment's load
 * events. A load start shows the progress container, and a finish or reset hides it. Registration
 * happens in onViewCreated and removal in onDestroy, so the observer list does not keep this
 * fragment after it is gone. Hide and show changes are handed to Utils.setFragmentHidden.
 */
package ru.bellevio.android.iptv.common.player;

import app.core.factory.Utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.iptv.android.shared.core.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;

// Shows a progress indicator while the embedded channel list is loading.
public class MediaControllerChannelsFragment extends Fragment implements ChannelsRecyclerFragment.DataObserver {

    /**
     * This field is set in onViewCreated from the child fragment manager.
     */
    public PlayerChannelsFragment channelsFragment;
    private View progressContainer;

    @Override
    public void onDestroy() {
        // This relies on onViewCreated having run and set channelsFragment.
        channelsFragment.observers.remove(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        progressContainer = view.findViewById(R.id.progress_container);

        // The layout inflated in onCreateView must contain channel_list holding a
        // PlayerChannelsFragment, otherwise this cast or the next line fails.
        channelsFragment = (PlayerChannelsFragment) getChildFragmentManager().findFragmentById(R.id.channel_list);
        channelsFragment.observers.add(this);
    }

    @Override
    public void onLoadFinished() {
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset() {
        // A reset hides the indicator just as a finished load does, so it never stays visible
        // after loading stops.
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStarted() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_controller_channels, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Utils.setFragmentHidden(this, hidden);
    }
}
