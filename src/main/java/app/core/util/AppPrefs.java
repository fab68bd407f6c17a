/*
 * Wraps the app's default SharedPreferences and turns stored strings, ints and booleans into typed
 * values and enums. The constructor seeds the internal_player and tv_mode keys only when they are
 * absent, and getInstance keeps one shared object built on the application context. Most enum
 * settings are saved as their key strings, so each getter scans values() for a match and falls
 * back to a fixed mode when none matches. SortMode is saved by ordinal instead and carries an SQL
 * ORDER BY fragment. Some getters build on others, as getDecodeMode does through
 * getHardwareAcceleration.
 */
package app.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;

import app.core.DrawableIds;
import app.core.StringIds;
import e.a.a.a.a.channels.ChannelFilter;
import app.core.factory.Utils;
import app.strings.LogStrings;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;

public class AppPrefs {

    /**
     * Clock display setting: key is the string saved under the clock preference, and labelRes is
     * the string resource that labels it.
     */
    public static enum ClockMode {
        NO("no_clock", StringIds.preference_show_clock_never),
        UI("ui", StringIds.preference_show_clock_with_ui),
        ALWAYS("always", StringIds.preference_show_clock_always);

        public final String key;
        public final int labelRes;

        ClockMode(String key, int labelRes) {
            this.key = key;
            this.labelRes = labelRes;
        }
    }

    /**
     * Each key is compared with the stored hardware_acceleration string by
     * getHardwareAcceleration.
     */
    public static enum HardwareAcceleration {
        AUTOMATIC("hardware_acceleration_auto"),
        FULL("hardware_acceleration_enabled"),
        DISABLED("hardware_acceleration_disabled"),
        DECODING("hardware_acceleration_decoding");

        public final String key;

        HardwareAcceleration(String key) {
            this.key = key;
        }
    }

    /**
     * Each orderBy is an SQL ORDER BY fragment over the channels table; Manual sorts by sort_id
     * and falls back to the channel number when sort_id is NULL. getChannelsSortMode selects these
     * by ordinal, so reordering the constants changes which mode a stored int selects.
     */
    public static enum SortMode {
        Number("channels.number"),
        Name("channels.name COLLATE LOCALIZED"),
        Url("channels.url"),
        Manual("IFNULL(sort_id,channels.number)");

        public final String orderBy;

        SortMode(String orderBy) {
            this.orderBy = orderBy;
        }
    }

    /**
     * Maps a key code to a switch direction: true goes the same way as KEYCODE_CHANNEL_UP, false
     * the same way as KEYCODE_CHANNEL_DOWN, and null means the key does not switch channels. The
     * channel keys mean the same in every mode except DISABLED; only the D-pad pair differs, and
     * DOWN_UP inverts UP_DOWN.
     */
    public static enum ChannelSwitchKey {
        UP_DOWN("dpad_switch_channels") {
            @Override
            public Boolean toDirection(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN: return true;
                    case KeyEvent.KEYCODE_DPAD_UP: return false;
                    case KeyEvent.KEYCODE_CHANNEL_UP: return true;
                    case KeyEvent.KEYCODE_CHANNEL_DOWN: return false;
                }
                return null;
            }
        },
        RIGHT_LEFT("dpad_switch_channels_right_left") {
            @Override
            public Boolean toDirection(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT: return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT: return false;
                    case KeyEvent.KEYCODE_CHANNEL_UP: return true;
                    case KeyEvent.KEYCODE_CHANNEL_DOWN: return false;
                }
                return null;
            }
        },
        DOWN_UP("dpad_switch_channels_reverse") {
            @Override
            public Boolean toDirection(int keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN: return false;
                    case KeyEvent.KEYCODE_DPAD_UP: return true;
                    case KeyEvent.KEYCODE_CHANNEL_UP: return true;
                    case KeyEvent.KEYCODE_CHANNEL_DOWN: return false;
                }
                return null;
            }
        },
        DISABLED("dpad_switch_channels_disabled") {
            @Override
            public Boolean toDirection(int keyCode) {
                return null;
            }
        };

        public final String key;

        ChannelSwitchKey(String key) {
            this.key = key;
        }

        /**
         * Fallback for constants that do not override it; all four constants override it, so it
         * only returns null.
         */
        public Boolean toDirection(int keyCode) {
            return null;
        }
    }

    public static enum ScreenOrientation {
        Landscape("video_screen_orientation_landscape"),
        Auto("video_screen_orientation_auto"),
        System("video_screen_orientation_system");

        public final String key;

        ScreenOrientation(String key) {
            this.key = key;
        }
    }

    public static enum ViewMode {
        List(DrawableIds.ic_view_list_white_24dp),
        Grid(DrawableIds.ic_view_grid_white_24dp),
        Tile(DrawableIds.ic_view_module_white_24dp);

        public final int iconRes;

        ViewMode(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    /**
     * Set by getInstance and null until its first call.
     */
    public static AppPrefs instance;
    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Cache filled by getUserAgent on first use and reused after that.
     */
    public String userAgent;

    public AppPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;

        // Initialise the internal player setting from the older streaming player setting
        if (!prefs.contains("internal_player")) {
            // A stored steaming_player string counts as a chosen external player. internal_player
            // becomes true only when no such string exists and the SDK is at least JELLY_BEAN_MR2
            // (API 18); internal_player_init is set only for external-player users on API 18 or
            // later.
            boolean useExternalPlayer = prefs.getString("steaming_player", null) != null;
            if (useExternalPlayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                LogStrings.putBoolean(prefs, "internal_player_init", true);
            }
            LogStrings.putBoolean(prefs, "internal_player", !useExternalPlayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
        }
        // Only when tv_mode is absent is the result of Utils.isTelevision passed on as its value,
        // so an existing choice is left alone.
        if (!prefs.contains("tv_mode")) {
            LogStrings.putBoolean(prefs, "tv_mode", Utils.isTelevision(context));
        }
    }

    /**
     * Number and playlist id go through one editor so they are committed together; apply writes to
     * disk asynchronously.
     */
    public void setLastChannel(PlaybackRequest request) {
        prefs.edit().putInt("last_channel_number", request.number)
                .putLong("last_playlist_id", request.playlistId)
                .apply();
    }

    /**
     * Built once and cached. The format fills in os.name (Linux if unset), the Android release,
     * manufacturer, model and build id, then the fixed app label and its versionName, which is
     * empty when the package lookup fails.
     */
    public String getUserAgent() {
        if (userAgent == null) {
            final Context appContext = context.getApplicationContext();
            final PackageManager pm = appContext.getPackageManager();
            String version;
            try {
                version = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "";
            }
            userAgent = String.format("Mozilla/5.0 (%1$s; Android %2$s; %3$s %4$s Build/%5$s) %6$s/%7$s",
                    System.getProperty("os.name", "Linux"),
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.ID,
                    "Delta TV",
                    version);
        }
        return userAgent;
    }

    public HardwareAcceleration getHardwareAcceleration() {
        // A missing key reads as FULL, so with nothing stored full hardware acceleration is
        // returned.
        String value = prefs.getString("hardware_acceleration", HardwareAcceleration.FULL.key);
        for (int i = 0; i < HardwareAcceleration.values().length; i++) {
            HardwareAcceleration mode = HardwareAcceleration.values()[i];
            if (mode.key.equals(value)) {
                return mode;
            }
        }
        // A value no key matches, e.g. from an older version, counts as automatic.
        return HardwareAcceleration.AUTOMATIC;
    }

    /**
     * Missing or unknown values resolve to NO; the loop does not break, but the keys are distinct,
     * so at most one constant matches.
     */
    public ClockMode getClockMode() {
        String value = prefs.getString("clock", ClockMode.NO.key);
        ClockMode mode = null;
        for (ClockMode clockMode : ClockMode.values()) {
            if (clockMode.key.equals(value)) {
                mode = clockMode;
            }
        }
        if (mode == null) {
            mode = ClockMode.NO;
        }
        return mode;
    }

    /**
     * When proxy_use is absent, the default comes from whether /proc/net/igmp exists and is also
     * passed to LogStrings.putBoolean. When the key is present, getBoolean returns the stored
     * value and the true fallback goes unused.
     */
    public boolean isProxyEnabled() {
        boolean defaultValue;
        // Without IGMP support in the kernel the proxy is enabled by default
        if (!prefs.contains("proxy_use")) {
            File igmp = new File("/proc/net/igmp");
            defaultValue = !igmp.exists();
            LogStrings.putBoolean(prefs, "proxy_use", defaultValue);
        } else {
            defaultValue = true;
        }
        return prefs.getBoolean("proxy_use", defaultValue);
    }

    /**
     * Built lazily on the application context, so the caller's Activity or other context is not
     * held; later calls ignore their context argument.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Ordinals are stored under separate keys for favorites and all channels. A missing key reads
     * 0, which is Number in both cases. Only an out-of-range value picks by list: a stored 7 with
     * four modes gives Manual for favorites and Number otherwise.
     */
    public SortMode getChannelsSortMode(boolean favoritesMode) {
        String key = favoritesMode ? "favorites_channels_sort_mode" : "channels_sort_mode";
        int value = prefs.getInt(key, 0);
        SortMode[] sortModes = SortMode.values();
        if (value < 0 || value >= sortModes.length) {
            value = favoritesMode ? SortMode.Manual.ordinal() : SortMode.Number.ordinal();
        }
        return sortModes[value];
    }

    /**
     * Returns the configured directory only if it is set and still exists on disk; otherwise it
     * returns the external storage root, so a removed folder falls back without any error.
     */
    public String getConfigurationPath() {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String configPath = prefs.getString("configuration_path", null);
        return configPath == null
                ? externalPath
                : new File(configPath).exists()
                ? configPath
                : externalPath;
    }

    /**
     * Same pattern as setLastChannel, but under the previous_ keys.
     */
    public void setPreviousChannel(int channelNumber, long playlistId) {
        prefs.edit().putInt("previous_channel_number", channelNumber)
                .putLong("previous_playlist_id", playlistId)
                .apply();
    }

    /**
     * FULL and DECODING both map to HARDWARE_PLUS. The switch handles all four constants, so the
     * final AUTO return is not reached.
     */
    public VideoOptions.Codec getDecodeMode() {
        HardwareAcceleration mode = getHardwareAcceleration();
        switch (mode) {
            case FULL: return VideoOptions.Codec.HARDWARE_PLUS;
            case DECODING: return VideoOptions.Codec.HARDWARE_PLUS;
            case DISABLED: return VideoOptions.Codec.SOFTWARE;
            case AUTOMATIC: return VideoOptions.Codec.AUTO;
        }
        return VideoOptions.Codec.AUTO;
    }

    /**
     * A missing key passes null to ChannelFilter.parse; whenever parse yields null, the filter
     * from ChannelFilter.createAll is returned instead.
     */
    public ChannelFilter getLastCategory() {
        String lastCategoryTitle = prefs.getString("last_category", null);
        ChannelFilter category = ChannelFilter.parse(context, lastCategoryTitle);
        return category == null
                ? ChannelFilter.createAll(context)
                : category;
    }

    /**
     * Stored as a numeric string whose default comes from the six-hour resource. If the string
     * does not parse, the fallback 1000*60*60*6 = 21,600,000 is six hours counted in milliseconds.
     */
    public long getPlaylistUpdatePeriod() {
        final String defVal = context.getString(StringIds.playlist_update_period_value_6_hours);
        final String value = prefs.getString("playlist_update_period", defVal);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 1000 * 60 * 60 * 6;
        }
    }

    public String getProxyIpAddress() {
        return prefs.getString("proxy_ip_address", null);
    }

    /**
     * Returns -1 when no port is stored.
     */
    public int getProxyPort() {
        return prefs.getInt("proxy_port", -1);
    }

    /**
     * True when the key is missing, because the default is the by-name value itself.
     */
    public boolean isMatchFavoritesByName() {
        return "match_favorites_by_name".equals(prefs.getString("match_favorites", "match_favorites_by_name"));
    }

    public boolean isTvMode() {
        return prefs.getBoolean("tv_mode", false);
    }

    public boolean isShowChannelNumbers() {
        return prefs.getBoolean("show_channel_numbers", false);
    }
}
