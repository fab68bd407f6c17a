/*
 * Supplies screen brightness to the video settings dialog and holds the state used for brightness
 * and volume gestures. Brightness is read from the activity window. A change is saved to app
 * preferences before it is applied to the screen. Automatic brightness is reported whenever a cast
 * connection is active. ScreenSize keeps the display metrics and the short side of the screen.
 */
package app.core.playback;

import android.app.Activity;
import android.util.DisplayMetrics;

import app.core.factory.Utils;
import app.player.dialogs.VideoSettingsDialog;
import app.core.util.AppPrefs;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Manages screen brightness and volume.
 */
public class BrightnessVolumeController implements VideoSettingsDialog.ScreenController {
    /**
     * Starts as NONE. The other values name what a gesture currently adjusts, or that it is
     * ignored.
     */
    public GestureMode mode = GestureMode.NONE;

    public float touchY = -1.0f;
    public float touchX = -1.0f;

    public final Activity activity;
    public final VideoPlayerView playerView;
    public ScreenSize screenSize;
    public final boolean swapSides;

    public BrightnessVolumeController(Activity activity, VideoPlayerView playerView, ScreenSize screenSize, boolean swapSides) {
        this.activity = activity;
        this.playerView = playerView;
        this.screenSize = screenSize;
        this.swapSides = swapSides;
    }

    @Override
    public float getBrightness() {
        // Android uses -1 for a window that has no brightness override of its own. That case is
        // reported as 0.6 so the dialog always has a value to show.
        float value = activity.getWindow().getAttributes().screenBrightness;
        if (Float.compare(value, -1.0f) == 0) {
            value = 0.6f;
        }
        return value;
    }

    @Override
    public boolean isBrightnessAuto() {
        return ChromecastService.getInstance(activity).castConnected;
    }

    @Override
    public void setBrightness(float value) {
        // The value is saved before it is applied, so the same brightness can be read back from
        // preferences later.
        AppPrefs.getInstance(activity).prefs
                .edit()
                .putFloat("video_player_brightness", value)
                .apply();

        Utils.setScreenBrightness(activity, value);
    }

    public static class ScreenSize {
        public DisplayMetrics metrics;
        public int shortSide;

        /**
         * Only metrics and the short side are kept. The long side and the orientation are ignored.
         */
        public ScreenSize(DisplayMetrics metrics, int longSide, int shortSide, int orientation) {
            this.metrics = metrics;
            this.shortSide = shortSide;
        }
    }

    public enum GestureMode {
        NONE, VOLUME, BRIGHTNESS, IGNORE
    }
}
