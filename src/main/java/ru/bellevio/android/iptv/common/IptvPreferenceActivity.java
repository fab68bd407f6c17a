/*
 * Shows the app settings from the settings XML and keeps some entries consistent with others.
 * onCreate loads the preferences, locks the parental control screen behind the PIN when one
 * exists, sets the player entries' enabled state, removes the cast transcoding entry when casting
 * is unavailable, and finally registers the activity as a preference listener. From then on a
 * change to the internal_player key re-runs updatePreferenceStates, until onDestroy unregisters
 * the listener.
 */
package ru.bellevio.android.iptv.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import app.core.StringIds;
import e.a.a.a.a.parentalcontrol.LockTimer;
import app.tasks.TaskQueue;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

import ua.net.ku.deltatv.R;

/**
 * Implements the preference screen.
 */
abstract public class IptvPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public SharedPreferences preferences;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(StringIds.settings);

        TaskQueue.getInstance().execute("/Settings");

        // Must run before any findPreference call, since the screen holds no entries until the XML
        // is inflated.
        addPreferencesFromResource(R.xml.settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Protect the parental control screen once a PIN code is set
        if (LockTimer.getLongLockInstance(this).hasPinCode()) {
            Preference parentalControlScreen = getPreferenceScreen().findPreference("screen_parental_control");
            PinCodeHelper.lockPreference(this, parentalControlScreen);
        }

        // Sets the initial enabled state; later changes arrive through onSharedPreferenceChanged.
        updatePreferenceStates();

        if (!ChromecastService.getInstance(this).castAvailable) {
            PreferenceScreen screen = getPreferenceScreen();
            Preference castTranscoding = screen.findPreference("cast_transcoding_enabled");
            if (castTranscoding != null) {
                screen.removePreference(castTranscoding);
            }
        }

        // Registered last, once the screen is built; onDestroy unregisters through the same
        // preferences field, so it must already be assigned by then.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Enables one of the two player entries: with the internal player switch checked the video
     * player screen is enabled and the steaming_player entry disabled, and the reverse when
     * unchecked. Absent entries are skipped, so nothing changes if the switch itself is missing.
     */
    public void updatePreferenceStates() {
        PreferenceScreen screen = getPreferenceScreen();

        TwoStatePreference internalPlayer = (TwoStatePreference) screen
                .findPreference("internal_player");

        Preference videoPlayer = screen.findPreference("screen_video_player");
        Preference streamingPlayer = screen.findPreference("steaming_player");

        if (internalPlayer != null) {
            boolean isInternal = internalPlayer.isChecked();

            if (videoPlayer != null) videoPlayer.setEnabled(isInternal);
            if (streamingPlayer != null) streamingPlayer.setEnabled(!isInternal);
        }
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored.
        if ("internal_player".equals(key)) {
            updatePreferenceStates();
        }
    }
}
