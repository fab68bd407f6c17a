/*
 * Shows the parental control settings and sets up the PIN entry: its title offers changing the PIN
 * when one is stored and setting one otherwise, and a click goes to a PinPreferenceClickListener
 * built with the shared empty listener.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;

import app.core.PreferenceIds;
import app.core.StringIds;
import e.a.a.a.a.parentalcontrol.LockTimer;
import e.a.a.a.a.parentalcontrol.PinPreferenceClickListener;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

public class ParentControlPreferenceActivity extends AppCompatPreferenceActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(StringIds.parental_control_title);
        addPreferencesFromResource(PreferenceIds.parental_control_settings);

        Preference changePreference = getPreferenceScreen().findPreference("parental_control_change_pin");
        PinCodeHelper.EmptyListener listener = PinCodeHelper.EMPTY_LISTENER;
        // The preference's own context serves both to read the long lock timer and to resolve the
        // title string.
        Context context = changePreference.getContext();
        changePreference.setTitle(context.getString(LockTimer.getLongLockInstance(context).hasPinCode()
                ? StringIds.preference_change_pin_code : StringIds.set_pin_code_title));
        changePreference.setOnPreferenceClickListener(new PinPreferenceClickListener(listener));
    }
}
