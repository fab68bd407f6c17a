/*
 * Formats millisecond durations as clock text, reusing one builder and one Formatter across calls.
 */
package app.core.playback.progress;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatter {
    public Formatter formatter;
    public StringBuilder builder = new StringBuilder();

    public TimeFormatter() {
        formatter = new Formatter(builder, Locale.getDefault());
    }

    public String formatTime(long positionMs) {
        int seconds = (int) (positionMs / 1000);
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hour = (seconds / 3600);
        String result;
        // Clearing the shared builder keeps out the previous result. 3,725,000 ms gives 1:02:05
        // and 65,000 ms gives 01:05.
        builder.setLength(0);
        if (hour > 0) {
            result = formatter.format("%d:%02d:%02d", hour, min, sec).toString();
        } else {
            result = formatter.format("%02d:%02d", min, sec).toString();
        }
        return result;
    }
}
