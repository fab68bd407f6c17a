/*
 * Events reported by the player, each optionally tied to the PlayerState it puts the holder into.
 * Events with no state, such as SeekableChanged, are still dispatched but leave the state as it
 * is.
 */
package e.a.a.a.a.l0.state;

public enum PlayerEvent {
    AudioOutputAttached,
    SubtitleOutputAttached,
    VideoOutputSelected,

    Opening(PlayerState.Loading),

    Playing(PlayerState.Playing),

    /**
     * Player has been paused.
     */
    Paused(PlayerState.Paused),

    Stopped(PlayerState.Idle),
    MediaChanged(PlayerState.Loading),
    Buffering(PlayerState.Loading),
    Error(PlayerState.Idle),

    VisualStarted(PlayerState.Showing),

    VisualPlaying(PlayerState.Showing),
    SeekableChanged,
    LengthChanged,

    EndReached(PlayerState.Idle),
    ChromecastSessionStart,
    ChromecastSessionEnd,

    SeekStart,
    SeekEnd;


    public final PlayerState state;

    PlayerEvent() {
        this.state = null;
    }

    PlayerEvent(PlayerState state) {
        this.state = state;
    }
}
