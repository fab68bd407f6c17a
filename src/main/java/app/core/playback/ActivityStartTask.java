package app.core.playback;

import app.core.util.MainThread;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class ActivityStartTask implements PlayerTask {

    public final PlaybackService.ActivityCallbacks service;

    public ActivityStartTask(PlaybackService.ActivityCallbacks service) {
        this.service = service;
    }

    @Override
    public void run(final PlaybackController player) {
        // The service player hears of the start before any rebinding or saving.
        service.service.player.onActivityStart();
        if (!service.service.castSessionActive.get()) {
            // clientBound is reset, so the start and the cleared resume state happen once per
            // bind.
            if (service.service.clientBound.get()) {
                service.service.clientBound.set(false);
                player.onStart();
                service.service.notifier.scheduleUpdate();
                service.service.pendingResume = null;
            } else {
                service.service.applyPendingResume();
            }
        }
        // State events are posted on the main thread, only for a player that is not idle, and only
        // if it is still not idle there: a stream that ended meanwhile has already told its state.
        if (!player.isIdle()) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!player.isIdle()) {
                        service.service.player.postStateEvents();
                    }
                }
            });
        }
    }
}
