package app.core.playback;

import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Shows the title as info on the activity reached through the TitleConsumer. TitleConsumer.accept
 * posts it to the activity's handler.
 */
public class SetTitleRunnable implements Runnable {
    public final ShowChannelsMenuListener.TitleConsumer activity;
    public final String title;

    public SetTitleRunnable(ShowChannelsMenuListener.TitleConsumer activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void run() {
        VideoActivity.showInfo(activity.outer.activity, title);
    }
}
