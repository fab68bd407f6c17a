package app.core.playback;

/**
 * Task executed against a player.
 */
@FunctionalInterface
public interface PlayerTask {
    /**
     * Receives the controller that owns the PlayerHandler running the task.
     */
    void run(PlaybackController controller);
}
