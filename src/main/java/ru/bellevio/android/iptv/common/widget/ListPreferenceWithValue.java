/*
 * A ListPreference whose summary shows the label of its current value: getCurrentEntry maps
 * getValue to its entry, and both onBindView and setValue copy that label into the summary.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ListPreferenceWithValue extends ListPreference {
	public ListPreferenceWithValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreferenceWithValue(Context context) {
		super(context);
	}

	public final CharSequence getCurrentEntry() {
		String value = getValue();
		int index = findIndexOfValue(value);

		// An unknown value is logged and replaced by index 0, so the first entry's label is shown.
		if (index == -1) {
			String tag = getClass().getSimpleName();
			Log.e(tag, "Can't find value " + value);
			index = 0;
		}

		return getEntries()[index];
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		CharSequence currentEntry = getCurrentEntry();
		setSummary(currentEntry);
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		setSummary(getCurrentEntry());
	}		
}
