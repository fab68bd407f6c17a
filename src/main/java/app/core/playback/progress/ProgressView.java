/*
 * Receives progress, control-enablement and time-label updates; each text argument labels the
 * caller's reason.
 */
package app.core.playback.progress;

public interface ProgressView {
    void setProgress(int value, int max, String text);

    void setControlsEnabled(boolean enabled, boolean canSeek, String text);

    void setCurrentTime(String time);

    void setEndTime(String time);
}
