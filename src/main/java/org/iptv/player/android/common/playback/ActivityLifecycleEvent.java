package org.iptv.player.android.common.playback;

import app.core.playback.PlayerMessage;

/**
 * Lifecycle events that the video activity reports to PlaybackService.ActivityCallbacks; each is
 * the player message its action is queued under.
 */
public final class ActivityLifecycleEvent {
    public static final PlayerMessage ACTIVITY_START = PlayerMessage.ACTIVITY_START;
    public static final PlayerMessage ACTIVITY_RESUME = PlayerMessage.ACTIVITY_RESUME;
    public static final PlayerMessage ACTIVITY_PAUSE = PlayerMessage.ACTIVITY_PAUSE;
    public static final PlayerMessage ACTIVITY_STOP = PlayerMessage.ACTIVITY_STOP;

    private ActivityLifecycleEvent() {
    }
}
