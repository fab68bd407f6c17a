/*
 * Holds a saved playback position, -1 until set, and a paused flag that stays null until assigned.
 */
package app.core.playback;

public class PlaybackPosition {
        public long position = -1;
        public Boolean paused;

        @Override
        public String toString() {
            return "{position=" + position + ", " +
                    "paused=" + paused + '}';
        }
    }
