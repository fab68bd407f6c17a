/*
 * Shows channels as a vertical list with dividers, where a click on a row opens the schedule for
 * that row's position. The adapter is created in onCreate. Its updates run only while the fragment
 * is both started and visible: onStart and being shown start them, and onStop and being hidden
 * stop them.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.list.ChannelAdapter;
import app.channel.list.ChannelListAdapter;
import app.channel.list.DividerItemDecoration;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;

public class ChannelListFragment extends ChannelsRecyclerFragment
{
    public ChannelListAdapter adapter;

    /**
     * The more button opens the channel's schedule and is never shown selected.
     */
    public ChannelListAdapter createAdapter()
    {
        ChannelListAdapter adapter = new ChannelListAdapter(getActivity(), getPreferences().isShowChannelNumbers(),
                favorites, category, true);
        adapter.actionListener = new ChannelAdapter.ItemClickListener()
        {
            @Override
            public boolean onBindMoreButton(Cursor item, View view)
            {
                return false;
            }

            @Override
            public void onItemClick(int position, View view)
            {
                // The adapter position is passed unchanged to the base class's showSchedule.
                showSchedule(position);
            }
        };

        return adapter;
    }

    /**
     * Configures recycler view.
     */
    @Override
    public void onRecyclerCreated(RecyclerView recyclerView)
    {
        recyclerView.setHasFixedSize(true);
        Context context = requireContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
    }

    @Override
    public ChannelAdapter getChannelsAdapter()
    {
        // Delegates to getAdapter, so a subclass that overrides getAdapter also changes the
        // adapter the base class uses.
        return getAdapter();
    }

    public ChannelListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = createAdapter();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Hiding a fragment does not call onStop, so updates are also stopped and restarted here;
        // without this, a hidden list would keep updating.
        if (hidden)
        {
            adapter.stopUpdates();
        } else
        {
            adapter.startUpdates();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        adapter.startUpdates();
    }

    @Override
    public void onStop()
    {
        // Updates stop before super.onStop, mirroring onStart, which starts them only after
        // super.onStart.
        adapter.stopUpdates();
        super.onStop();
    }
}
