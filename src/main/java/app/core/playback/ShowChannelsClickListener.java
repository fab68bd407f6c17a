/*
 * Shows the channel list over the video when the channel button is clicked and the list is hidden.
 * It cancels a scheduled hide, hides the playback controls, scrolls the list to the selected or
 * next channel, and shows the channels fragment with the controller's enter and exit animations. A
 * click while the list is already visible only cancels the pending hide. The scroll listener is
 * attached after the show attempt, whether or not the transaction succeeded.
 */
package app.core.playback;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.channel.list.RecyclerScroller;
import app.core.R;
import app.player.channels.ChannelListAdapter;
import ru.bellevio.android.iptv.common.player.MediaControllerFragment;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class ShowChannelsClickListener implements View.OnClickListener {
    public final VideoActivity activity;

    public ShowChannelsClickListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final MediaControllerFragment mediaController = activity.mediaController;

        // Drops any pending HIDE_CHANNELS before deciding whether to show the channel list.
        mediaController._handler.removeMessages(MediaControllerFragment.HIDE_CHANNELS);

        if (mediaController._channelsFragment.isHidden()) {
            mediaController.hideController(false);

            try {
                ChannelListAdapter adapter = mediaController.getChannelsAdapter();
                RecyclerScroller scroller = adapter.scroller;
                // With nothing selected (-1), scrolls to the adapter's next index instead; nothing
                // scrolls without a scroller.
                if (scroller != null)
                    scroller.scrollToPosition(
                            adapter.selectedPosition == -1 ?
                                    adapter.getNextIndex() : adapter.selectedPosition, true, true);

                // commit() queues the show on the fragment manager; the fragment becomes visible
                // once the transaction runs, not on this line.
                mediaController.getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.video_controller_enter,
                                R.anim.video_controller_exit)
                        .show(mediaController._channelsFragment)
                        .commit();
            } catch (IllegalStateException e) {
                // An IllegalStateException from the adapter lookup, the scroll or the commit (for
                // example a commit after the activity saved its state) is only logged, and the
                // scroll listener is still attached below.
                Log.e(MediaControllerFragment.TAG, "When show: " + e);
            }

            RecyclerView channelsView = mediaController._channelsFragment.channelsFragment.recyclerView;
            // Removing before adding keeps the scroll listener registered only once across
            // repeated clicks.
            channelsView.removeOnScrollListener(mediaController._scrollListener);
            channelsView.addOnScrollListener(mediaController._scrollListener);
        }
    }
}
