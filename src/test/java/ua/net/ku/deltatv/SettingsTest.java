/*
 * Drives the settings activities under Robolectric and checks what they store in the preferences
 * AppPrefs uses. The click and enterPin helpers tap through the list view or the newest dialog,
 * then idle the main looper so that posted dialogs and activity starts happen before the next
 * check. The tests cover which player items the internal player switch enables, the defaults the
 * screens write, the language change that exits and restarts the app, the PIN asked before the
 * parental screen, changing the PIN, and a locked item inside a category.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.ResourceIds;
import app.core.StringIds;
import app.core.util.AppPrefs;
import app.playback.model.VideoOptions;

import ru.bellevio.android.iptv.common.ParentControlPreferenceActivity;
import ru.bellevio.android.iptv.common.player.VideoPlayerPreferenceActivity;

/**
 * The settings screens: what they show and store, the language switch and the PIN settings.
 */
public class SettingsTest extends AppTest {

    static SharedPreferences prefs() {
        return AppPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs;
    }

    /** Taps the item with this key (all items are direct children of the screen, in order). */
    static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.getPreferenceScreen().findPreference(key);
        // The list position is taken from getOrder, which matches the row only while every item
        // sits directly on the screen in order. Nested items, as in the last test, need their row
        // found another way.
        activity.getListView().performItemClick(null, preference.getOrder(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void enterPin(String pin) {
        // The PIN prompt is taken to be the most recently shown dialog, so enterPin must be called
        // right after the action that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceIds.pin_code)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void externalPlayerIsOfferedWhenTheInternalOneIsOff() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With the internal player on by default, its own settings are enabled and the streaming
        // player choice is disabled. The switch turns both around.
        assertTrue(activity.getPreferenceScreen().findPreference("screen_video_player").isEnabled());
        assertFalse(activity.getPreferenceScreen().findPreference("steaming_player").isEnabled());
        click(activity, "internal_player");
        assertFalse(prefs().getBoolean("internal_player", true));
        assertFalse(activity.getPreferenceScreen().findPreference("screen_video_player").isEnabled());
        assertTrue(activity.getPreferenceScreen().findPreference("steaming_player").isEnabled());
    }

    @Test
    public void settingsScreensStoreWhatTheCodeReadsByDefault() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, Object> defaults = new HashMap<>();
        for (String key : new String[]{"autoplay_last_channel", "press_back_twice_to_exit", "show_channel_numbers",
                "restore_connection_on_errors", "hide_parental_lock_channels", "autohide_channels_list", "background_play"}) {
            defaults.put(key, false);
        }
        for (String key : new String[]{"check_wifi_state", "chromecast_enabled", "parental_control_lock_on_exit",
                "volume_gesture", "brightness_gesture", "restore_connection_on_errors_internal_player"}) {
            defaults.put(key, true);
        }
        defaults.put("channel_list_content", "channel_list_content_all");
        defaults.put("match_favorites", "match_favorites_by_name");
        defaults.put("language", "default");
        defaults.put("theme", app.getString(StringIds.theme_value_light));
        // The expected values for the update period and user agent come from the AppPrefs getters.
        // A screen default that differs from what the code reads then fails here.
        defaults.put("playlist_update_period", String.valueOf(AppPrefs.getInstance(app).getPlaylistUpdatePeriod()));
        defaults.put("user_agent", AppPrefs.getInstance(app).getUserAgent());
        defaults.put("clock", AppPrefs.ClockMode.NO.key);
        defaults.put("hardware_acceleration", AppPrefs.HardwareAcceleration.FULL.key);
        defaults.put("default_aspect_ratio", "best_fit");
        defaults.put("dpad_switch_channels", AppPrefs.ChannelSwitchKey.DOWN_UP.key);
        defaults.put("video_screen_orientation", AppPrefs.ScreenOrientation.Auto.key);

        // Setting up the three screens writes their defaults into the preferences, which is why
        // the stored map can be compared without any taps.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(VideoPlayerPreferenceActivity.class).setup();
        Robolectric.buildActivity(ParentControlPreferenceActivity.class).setup();
        Map<String, ?> stored = prefs().getAll();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            // The key is the failure message, so a mismatch names the setting.
            assertEquals(entry.getKey(), entry.getValue(), stored.get(entry.getKey()));
        }

        // A hardware acceleration value of no known key, as an older version may have stored.
        prefs().edit().putString("hardware_acceleration", "hardware_acceleration_old").commit();
        // A stored value that matches no known key falls back to AUTO decoding instead of failing.
        assertEquals(VideoOptions.Codec.AUTO, AppPrefs.getInstance(app).getDecodeMode());
    }

    @Test
    public void languageChangeIsStoredAndRestartsTheApp() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, "language");
        // The list of languages: "en" is the second.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();

        SecurityManager old = System.getSecurityManager();
        // The app ends its process after the language change, so exit is turned into an exception
        // the test can catch. checkPermission allows everything, so that the manager can be put
        // back afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        String exit = null;
        try {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // The old manager is restored in finally, so other tests never run under the one that
            // blocks exit.
            System.setSecurityManager(old);
        }
        assertEquals("exit 0", exit);
        assertEquals("en", prefs().getString("language", null));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChannelsActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so the channels screen starts with no older activities
        // behind it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void parentalSettingsAskThePinAndChangeIt() throws Exception {
        prefs().edit().putString("parental_control_pin_code", "1234").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "screen_parental_control");
        // Nothing starts before the PIN is entered, which shows that the screen is locked.
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());
        enterPin("1234");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(ParentControlPreferenceActivity.class.getName(), open.getComponent().getClassName());

        ParentControlPreferenceActivity parental = Robolectric.buildActivity(ParentControlPreferenceActivity.class, open).setup().get();
        Preference change = parental.getPreferenceScreen().findPreference("parental_control_change_pin");
        assertEquals(parental.getString(StringIds.preference_change_pin_code), change.getTitle().toString());
        click(parental, "parental_control_change_pin");
        // A two-digit PIN is not accepted, so the stored PIN stays 1234.
        enterPin("12");
        assertEquals("1234", prefs().getString("parental_control_pin_code", null));
        // The new PIN is entered twice, as a value and then as its confirmation. Only then is it
        // stored and the dialog closed.
        enterPin("5678");
        enterPin("5678");
        assertEquals("5678", prefs().getString("parental_control_pin_code", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockedItemInAGroupIsTheOneClickedAfterThePin() throws Exception {
        prefs().edit().putString("parental_control_pin_code", "1234").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.preference.PreferenceCategory group = new android.preference.PreferenceCategory(settings);
        settings.getPreferenceScreen().addPreference(group);
        Preference inGroup = new Preference(settings);
        inGroup.setIntent(new Intent(settings, ConfigActivity.class));
        group.addPreference(inGroup);
        // Locking an item inside a category checks that the PIN prompt leads to that nested item,
        // not to a top-level one.
        ru.bellevio.android.iptv.common.parent.PinCodeHelper.lockPreference(settings, inGroup);
        shadowOf(Looper.getMainLooper()).idle();
        // The item is the list's last row.
        settings.getListView().performItemClick(null, settings.getListView().getCount() - 1, 0);
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());
        enterPin("1234");
        assertEquals(ConfigActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
