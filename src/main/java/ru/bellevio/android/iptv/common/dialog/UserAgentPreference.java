/*
 * Resettable text preference whose default and reset value is the user agent stored in AppPrefs,
 * not an XML attribute.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.Context;
import android.util.AttributeSet;

import app.core.util.AppPrefs;

public class UserAgentPreference extends EditTextWithResetPreference {

    public UserAgentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String readDefaultValue(Context context, AttributeSet attrs) {
        return AppPrefs.getInstance(context).getUserAgent();
    }
}
