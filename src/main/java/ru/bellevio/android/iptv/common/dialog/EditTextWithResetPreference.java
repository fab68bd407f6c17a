/*
 * Text preference whose default comes from the android:defaultValue XML attribute, or an empty
 * string when the attribute is absent. Its dialog gains a neutral reset button that writes that
 * default back. Subclasses can override readDefaultValue to supply the default another way.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import app.core.StringIds;

public class EditTextWithResetPreference extends EditTextPreference {
    public String defaultValue;

    public EditTextWithResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // readDefaultValue is overridable and runs during construction, before any subclass field
        // initializers.
        defaultValue = readDefaultValue(context, attrs);
        setDefaultValue(defaultValue);
    }

    public String readDefaultValue(Context context, AttributeSet attrs) {
        String defaultValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        return defaultValue == null ? "" : defaultValue;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNeutralButton(StringIds.button_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setText stores the captured default, as if the user had typed it.
                setText(defaultValue);
            }
        });
    }
}
