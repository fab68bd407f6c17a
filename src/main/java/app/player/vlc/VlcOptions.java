package app.player.vlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.core.util.AppPrefs;

/**
 * Options of the shared LibVLC instance, read from the settings.
 */
public class VlcOptions {

    /**
     * A change of one of these preferences makes LibVlcProvider build a new LibVLC.
     */
    public static final Collection<String> prefKeys = Collections.singletonList("hardware_acceleration");

    /**
     * Hardware acceleration set to decoding only turns off direct rendering of the hardware
     * decoders.
     */
    public static List<String> getOptions(Context context) {
        List<String> options = new ArrayList<>();
        if (AppPrefs.getInstance(context).getHardwareAcceleration() == AppPrefs.HardwareAcceleration.DECODING) {
            options.add("--no-mediacodec-dr");
            options.add("--no-omxil-dr");
        }
        return options;
    }
}
