/*
 * Observes the guide state for one channel id and stops observing as soon as the guide reports a
 * different channel.
 */
package app.player.channels;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.core.settings.GuideViewModel;

import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;

/** Clears the view's selection once the guide no longer shows the given channel. */
public class ChannelSelectionObserver implements Observer<GuideViewModel.GuideInfo>
{
    public final PlayerChannelsFragment outer;
    public final long id;
    public final View view;

    @Override
    public void onChanged(@Nullable GuideViewModel.GuideInfo data)
    {
        // A null guide state also counts as a change. Removing itself means the view's selection
        // is cleared at most once per observer.
        if (data == null || id != data.channelId)
        {
            view.setSelected(false);
            outer.channelsViewModel.guideState.removeObserver(this);
        }
    }

    public ChannelSelectionObserver(PlayerChannelsFragment outer, long id, View view) {
        this.outer = outer;
        this.id = id;
        this.view = view;
    }
}
