/*
 * Clears the observer's _removed flag and removes the background from its outer channels layout by
 * passing resource id 0.
 */
package app.core.playback;

import ru.bellevio.android.iptv.common.player.MediaControllerFragment;

public class HideBackgroundRunnable implements Runnable {
    public final MediaControllerFragment.TvgObserver owner;

    public HideBackgroundRunnable(MediaControllerFragment.TvgObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner._removed = false;
        owner.outer._channelsLayout.setBackgroundResource(0);
    }
}
