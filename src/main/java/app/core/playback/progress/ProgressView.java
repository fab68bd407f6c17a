package app.core.playback.progress;

public interface ProgressView {
    /**
     * value is expected within 0..max. text tags the caller.
     */
    void setProgress2(int value, int max, String text);

    void setControlsEnabled(boolean enabled, boolean canPause, String text2);

    void setCurrentTime(String time);

    void setEndTime(String time);
}
