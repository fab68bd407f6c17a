package org.iptv.player.android.common.playback;

import app.core.playback.PlayerMessage;

/**
 * Lifecycle events that the video activity reports to PlaybackService.ActivityCallbacks; each is
 * the ordinal of the player message its action is queued under.
 */
public final class ActivityLifecycleEvent {
    public static final int ACTIVITY_START = PlayerMessage.ACTIVITY_START.ordinal();
    public static final int ACTIVITY_RESUME = PlayerMessage.ACTIVITY_RESUME.ordinal();
    public static final int ACTIVITY_PAUSE = PlayerMessage.ACTIVITY_PAUSE.ordinal();
    public static final int ACTIVITY_STOP = PlayerMessage.ACTIVITY_STOP.ordinal();

    private ActivityLifecycleEvent() {
    }
}
