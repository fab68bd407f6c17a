/*
 * A language preference that fills in readable names for its locale codes and asks for
 * confirmation before a change. When no entries are given, the constructor builds them from the
 * entry values with LocaleUtils.localizedName and the special code and name arrays. The change
 * listener compares the chosen value with the stored "language" preference and opens
 * showChangeDialog only when they differ. It returns false in every case, so the preference never
 * stores the value itself and the dialog's listeners decide what happens next.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import app.core.ArrayIds;
import app.core.StringIds;
import app.core.util.LocaleUtils;
import app.ui.language.LanguageCancelListener;
import app.ui.language.LanguageRestartListener;

import java.util.ArrayList;
import java.util.List;

public class LocalePicker extends ListPreferenceWithValue {
	  
	public static void showChangeDialog(final LocalePicker picker, final String locale) {
		Context context = picker.getContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog cannot be cancelled by back or outside taps, so it closes only through the
		// restart or cancel button.
		builder.setMessage(StringIds.preference_change_language)
				.setCancelable(false)
				.setPositiveButton(StringIds.button_ok, new LanguageRestartListener(picker, context, locale))
				.setNegativeButton(StringIds.button_cancel, new LanguageCancelListener(picker));

		builder.create().show();
	}
	
	public OnPreferenceChangeListener changeListener;

	public LocalePicker(final Context context, AttributeSet attrs) {
		super(context, attrs);

		if (getEntries() == null || getEntries().length == 0) {
			final CharSequence[] locales = getEntryValues();

			Resources resources = context.getResources();

			String[] codes = resources.getStringArray(ArrayIds.special_locale_codes); 
			String[] names = resources.getStringArray(ArrayIds.special_locale_names);
			
			
			// Entry i is the localized name of entry value i, keeping both arrays index-aligned as
			// ListPreference needs.
			List<String> values = new ArrayList<String>(locales.length);
			for (int i = 0; i < locales.length; i++)
            {
                values.add(LocaleUtils.localizedName(locales[i].toString(), codes, names));
            }
			
			setEntries(values.toArray(new String[values.size()]));
			
			
		}
	
				setDefaultValue("default");

				changeListener = new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                            final Preference preference, Object newValue) {
                        final String newLocale = newValue.toString();
                        // If the language hasn't changed, don't do anything
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        String oldLocale = prefs
                                .getString("language", "default");
                        if (!newLocale.equals(oldLocale)) {
                            showChangeDialog(LocalePicker.this, newLocale);
                        }
                        return false;
                    }
                };

				setOnPreferenceChangeListener(changeListener);
	}
	
	public LocalePicker(final Context context){
		this(context, null);
	}
}
