/*
 * On Android 5.0 and later, turns off "touchscreen blocks focus" on the activity's toolbar and
 * action bar container, so D-pad or keyboard focus can move into them. It also exposes SDK-level
 * flags and a device-model check, all computed once when the class loads.
 */
package app.core.playback.overlay;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.Toolbar;

import app.core.ResourceIds;

import java.util.HashSet;
import java.util.Set;

public class ActionBarFocusFixer {

    /**
     * Each flag also ORs in the next newer flag, so a newer flag being true always makes every
     * older one true. For example, on API 26 all six flags are true.
     */
    public static final boolean IS_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean IS_NOUGAT = IS_OREO || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean IS_MARSHMALLOW = IS_NOUGAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean IS_LOLLIPOP = IS_MARSHMALLOW || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean IS_KITKAT = IS_LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean IS_JELLY_BEAN_MR2 = IS_KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    public static final boolean SUPPORTS_FOCUS_FIX = true;
    public static final boolean SUPPORTS_TOUCH_BLOCK = true;
    /**
     * Assigned in the static block below. It is false only when Build.MODEL exactly matches one of
     * four model strings.
     */
    public static final boolean NOT_HTC_ONE_SERIES;

    public static void fixActionBarFocus(Activity activity) {

        // setTouchscreenBlocksFocus exists only from API 21, so older devices return before
        // calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        try {
            // Either lookup can return null when the layout lacks that view. Each one is checked
            // on its own, so a missing toolbar does not skip the container.
            Toolbar actionBar = activity.findViewById(ResourceIds.action_bar);
            if (actionBar != null) {
                actionBar.setTouchscreenBlocksFocus(false);
            }

            ActionBarContainer actionBarContainer = activity.findViewById(ResourceIds.action_bar_container);
            if (actionBarContainer != null) {
                actionBarContainer.setTouchscreenBlocksFocus(false);
            }
        } catch (Exception e) {
            Log.e("a", "Error fixActionBarFocus", e);
        }
    }

    static {
        Set<String> htcOneSet = new HashSet<>();
        htcOneSet.add("HTC One V");
        htcOneSet.add("HTC One S");
        htcOneSet.add("HTC One X");
        htcOneSet.add("HTC One XL");
        // HashSet.contains compares whole strings with case, so "HTC One X" matches but "HTC One
        // X+" does not.
        NOT_HTC_ONE_SERIES = !htcOneSet.contains(Build.MODEL);
    }
}
