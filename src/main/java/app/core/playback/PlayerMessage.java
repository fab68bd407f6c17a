/*
 * Kinds of tasks sent to the player's message queue. PlayerHandler uses each ordinal as the
 * message's what value. The background flag decides whether cancelAll removes pending messages of
 * that kind.
 */
package app.core.playback;

/**
 * Enum of possible messages to player.
 */
public enum PlayerMessage {
    ACTIVITY_START(false),
    ACTIVITY_RESUME(false),
    ACTIVITY_PAUSE(false),
    ACTIVITY_STOP(false),

    START(true),

    LOAD(true),

    ACQUIRE_AND_START(true),
    RELEASE(true),

    FORCE_PAUSE(true),

    TOGGLE_CODEC(true),

    PROGRESS(true),

    RESTORE_CHROMECAST_CONNECTION(true),

    VIDEO_TRACK_ENABLED(true),
    SETUP_AUDIO(true),
    SETUP_SPU(true),
    SETUP_GEOMETRY(true),

    START_VIDEO_LISTENER(true),

    START_SEEK(true),

    FALLBACK(true),

    SELECT_AUDIO_TRACK(true),

    FINISH_SELECT_AUDIO_TRACK(true);

    /**
     * Only the ACTIVITY_ kinds are false, so cancelAll keeps them queued.
     */
    public boolean background;

    PlayerMessage(boolean background) {
        this.background = background;
    }
}
