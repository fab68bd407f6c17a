/*
 * Shows channels in a grid whose column width is derived from the device's launcher icon size. The
 * adapter is built in onCreate from the show-numbers preference and the inherited favorites and
 * category, and the base class reads it through getChannelsAdapter, which returns null until
 * onCreate has run.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.list.ChannelAdapter;
import app.channel.list.ChannelGridAdapter;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.widget.recycler.AutoFitGridLayoutManager;

public class ChannelGridFragment extends ChannelsRecyclerFragment
{
    public ChannelGridAdapter adapter;

    @Override
    public void onRecyclerCreated(RecyclerView recyclerView)
    {
        recyclerView.setHasFixedSize(true);
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int size = am.getLauncherLargeIconSize();
        // Width is five thirds of the launcher icon size, and multiplying before dividing keeps
        // integer precision: a 72 px icon gives 360 / 3 = 120 px, and 48 px gives 80 px.
        int width = size * 5 / 3;
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(getContext(), width));
    }

    @Override
    public ChannelAdapter getChannelsAdapter()
    {
        return adapter;
    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        adapter = new ChannelGridAdapter(getActivity(), getPreferences().isShowChannelNumbers(), favorites, category);
    }
}
