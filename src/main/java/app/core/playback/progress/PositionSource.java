/*
 * Declares a source that reports a playback position and a duration.
 */
package app.core.playback.progress;

public interface PositionSource {
    String KEY = "d";

    long getPosition();

    long getDuration();
}
