/*
 * Shows channels as tiles in a grid whose column width and inner padding both come from dimension
 * resources. The tile adapter is built in onCreate, and its updates run from onStart until onStop.
 */
package app.core;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.list.ChannelAdapter;
import app.channel.list.ChannelTileAdapter;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.widget.recycler.AutoFitGridLayoutManager;

public class ChannelTileFragment extends ChannelsRecyclerFragment
{
    public ChannelTileAdapter adapter;

    @Override
    public ChannelAdapter getChannelsAdapter()
    {
        return adapter;
    }

    @Override
    public void onRecyclerCreated(RecyclerView recyclerView)
    {
        recyclerView.setHasFixedSize(true);
        int padding = getResources().getDimensionPixelSize(DimenIds.channel_tile_padding);
        // The same padding on all four sides keeps the outer tiles away from the recycler's edges.
        recyclerView.setPadding(padding, padding, padding, padding);

        int width = getResources().getDimensionPixelSize(DimenIds.channel_tile_width);
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(getContext(), width));
    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new ChannelTileAdapter(getActivity(), getPreferences().isShowChannelNumbers(), favorites, category);
    }

    @Override
    @MainThread
    public void onStart()
    {
        super.onStart();
        adapter.startUpdates();
    }

    @Override
    @MainThread
    public void onStop()
    {
        // Only onStop stops updates here; hiding the fragment alone leaves them running.
        adapter.stopUpdates();
        super.onStop();
    }
}
