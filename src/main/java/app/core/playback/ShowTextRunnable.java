/*
 * Runnable that shows the given text as info on the activity of the audio track menu listener.
 */
package app.core.playback;

import ru.bellevio.android.iptv.common.player.VideoActivity;

public class ShowTextRunnable implements Runnable {
    public final AudioTrackMenuListener outer;
    public final String text;

    public ShowTextRunnable(AudioTrackMenuListener outer, String text) {
        this.outer = outer;
        this.text = text;
    }

    @Override
    public void run() {
        VideoActivity.showInfo(outer.activity, text);
    }
}
