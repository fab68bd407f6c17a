package app.core.playback;

import app.core.R;
import ru.bellevio.android.iptv.common.player.MediaControllerFragment;

public class ShowBackgroundRunnable implements Runnable {
    public final MediaControllerFragment.TvgObserver owner;

    public ShowBackgroundRunnable(MediaControllerFragment.TvgObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Counterpart of HideBackgroundRunnable; sets the panel color but leaves _removed
        // unchanged.
        owner.outer._channelsLayout.setBackgroundResource(R.color.floating_panel_background);
    }
}
