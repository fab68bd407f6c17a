/*
 * Single-pane screen that hosts ScheduleFragment under a theme without an action bar.
 * startSchedule is the entry point: ChannelsActivity passes the channel name, its current source
 * id and the channel id, which travel as intent extras.
 */
package ua.net.ku.deltatv;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.settings.ScheduleFragment;
import app.core.util.ThemeHelper;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;

public class ScheduleActivity extends BaseSinglePaneActivity {
    @Override
    public Fragment createFragment()
    {
        return new ScheduleFragment();
    }

    @Override
    public void setupTheme() {
        ThemeHelper.applyNoActionBarTheme(this);
    }

    public static void startSchedule(final Context context, final String channelName, final long playlistId,
                                     final long channelId) {
        final Intent intent = new Intent(context, ScheduleActivity.class);
        // The channel name goes in as the standard title extra, and the ids go under the
        // "playlist_id" and "_id" keys.
        intent.putExtra(Intent.EXTRA_TITLE, channelName);
        intent.putExtra("playlist_id", playlistId);
        intent.putExtra("_id", channelId);
        context.startActivity(intent);
    }
}
