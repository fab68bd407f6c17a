/*
 * Shows a subtitle track title as info on the activity, reached through the consumer's outer
 * listener; TitleConsumer posts this runnable to the activity's handler.
 */
package app.core.playback;

import ru.bellevio.android.iptv.common.player.VideoActivity;

public class SetTitleRunnable implements Runnable {
    public final SubtitleTrackMenuListener.TitleConsumer consumer;
    public final String title;

    public SetTitleRunnable(SubtitleTrackMenuListener.TitleConsumer consumer, String title) {
        this.consumer = consumer;
        this.title = title;
    }

    @Override
    public void run() {
        VideoActivity.showInfo(consumer.outer.activity, title);
    }
}
