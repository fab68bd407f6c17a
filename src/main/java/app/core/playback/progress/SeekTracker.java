/*
 * Maps a streak of same-direction seeks to a step through a threshold table.
 */
package app.core.playback.progress;

/**
 * Computes the seek step, based on the number of sequential seeks in the same direction.
 */
public class SeekTracker {

    public final int[] thresholds;

    public long lastPosition = -1;
    public SeekDirection direction = SeekDirection.UNKNOWN;
    public int streak;
    public int lastStep;

    public int advance(long newPosition) {
        // The first call and a repeat of the same position both add to the streak. A change of
        // direction resets it to 0.
        if (lastPosition == -1 || lastPosition == newPosition) {
            streak++;
        } else {
            var newDirection = lastPosition < newPosition ? SeekDirection.FORWARD : SeekDirection.BACKWARD;
            if (direction == SeekDirection.UNKNOWN || direction == newDirection) {
                streak++;
            } else {
                streak = 0;
            }
            direction = newDirection;
        }

        int step;
        // The table holds a default step at index 0, followed by (streak, step) pairs scanned from
        // the last pair down. With {10, 3, 30, 6, 60}, a streak of 4 skips 6, matches 3 and gives
        // 30, while a streak below 3 gives 10.
        int pos = thresholds.length - 2;
        while (true) {
            if (pos <= 0) {
                step = thresholds[0];
                break;
            }
            if (thresholds[pos] <= streak) {
                step = thresholds[pos + 1];
                break;
            }
            pos -= 2;
        }

        lastStep = step;
        lastPosition = newPosition;
        return step;
    }

    public SeekTracker(int[] thresholds) {
        // Pairs - offset, value
        if (thresholds.length % 2 != 1) {
            throw new IllegalStateException();
        }
        this.thresholds = thresholds;
        lastStep = thresholds[0];
    }

    public enum SeekDirection {
        FORWARD,
        BACKWARD,
        UNKNOWN;
    }
}
