/*
 * Keeps two theme preferences, theme for the user's choice and active_theme for the one last
 * applied, both defaulting to the light value. applyActiveTheme copies a changed choice into
 * active_theme and restarts the activity. The two apply methods then set the style that matches
 * active_theme. Context.setTheme only takes effect when it is called before views are inflated.
 */
package app.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.StringIds;
import app.core.StyleIds;

public class ThemeHelper {

    public static void applyActiveTheme(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String defaultValue = activity.getString(StringIds.theme_value_light);
        String activeTheme = preferences.getString("theme", defaultValue);
        String lastActiveTheme = preferences.getString("active_theme", defaultValue);
        // When the two values differ, active_theme is saved before the restart, so the new
        // activity reads the new theme and does not restart again.
        if (!activeTheme.equals(lastActiveTheme)) {
            preferences.edit().putString("active_theme", activeTheme).apply();
            InternalLaunch.restartActivity(activity);
        }
    }

    public static String getActiveTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("active_theme", context.getString(StringIds.theme_value_light));
    }

    public static void applyNoActionBarTheme(Context context) {
        String activeTheme = getActiveTheme(context);
        int styleRes;
        if (activeTheme.equals(context.getString(StringIds.theme_value_dark))) {
            styleRes = StyleIds.Theme_IPTV_NoActionBar;
        } else if (activeTheme.equals(context.getString(StringIds.theme_value_light))) {
            styleRes = StyleIds.Theme_IPTV_Light_NoActionBar;
        } else {
            // An unrecognized theme value leaves the context's current theme unchanged.
            return;
        }
        context.setTheme(styleRes);
    }

    /**
     * Same mapping as applyNoActionBarTheme, but to Theme_IPTV and Theme_IPTV_Light.
     */
    public static void applyThemeStyle(Context context) {
        String activeTheme = getActiveTheme(context);
        int styleRes;
        if (activeTheme.equals(context.getString(StringIds.theme_value_dark))) {
            styleRes = StyleIds.Theme_IPTV;
        } else if (activeTheme.equals(context.getString(StringIds.theme_value_light))) {
            styleRes = StyleIds.Theme_IPTV_Light;
        } else {
            return;
        }
        context.setTheme(styleRes);
    }
}
