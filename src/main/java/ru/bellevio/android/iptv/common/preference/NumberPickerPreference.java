/*
 * Stores one int chosen with a NumberPicker in a dialog. The range and default come from XML
 * attributes, and either bound can be replaced by the value of another preference when the dialog
 * opens. D-pad up and down step the value, and it is saved only when the dialog closes positively.
 */
package ru.bellevio.android.iptv.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StyleableIds;

import ru.bellevio.android.iptv.common.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {
    public final int maxValue;
    public final int minValue;
    public final int defaultValue;
    /**
     * Keys of other int preferences that replace the XML bounds; null keeps the XML bound.
     */
    public String maxKey;
    public String minKey;
    public NumberPicker picker;


    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.NumberPickerPreference, 0, 0);
        maxKey = a.getString(StyleableIds.NumberPickerPreference_maxExternal);
        minKey = a.getString(StyleableIds.NumberPickerPreference_minExternal);
        maxValue = a.getInt(StyleableIds.NumberPickerPreference_max, 5);
        minValue = a.getInt(StyleableIds.NumberPickerPreference_min, 0);
        // With no attributes set, the range is 0 to 5 and the default is the minimum, 0.
        defaultValue = a.getInt(StyleableIds.NumberPickerPreference_defaultValue, minValue);
        a.recycle();
    }

    @Override
    public View onCreateDialogView() {
        int maxValue = this.maxValue;
        int minValue = this.minValue;
        if (maxKey != null) {
            // Read each time the dialog opens, so a change to the other preference shows up the
            // next time; the XML bound is used when that key has no value.
            maxValue = getSharedPreferences().getInt(maxKey, this.maxValue);
        }
        if (minKey != null) {
            minValue = getSharedPreferences().getInt(minKey, this.minValue);
        }

        final View view = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_number_picker, null);
        picker = view.findViewById(ResourceIds.number_picker);
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        picker.setValue(getPersistedInt(this.defaultValue));
        picker.setWrapSelectorWheel(false);
        final EditText input = picker.findViewById(ResourceIds.numberpicker_input);
        // The text field can't take focus, so D-pad keys reach the dialog's key listener instead
        // of editing the text.
        input.setCursorVisible(false);
        input.setFocusable(false);
        input.setFocusableInTouchMode(false);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistInt(picker.getValue());
        }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-down steps the value. Key-up and other keys return false, so the dialog
                // handles them as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Up lowers the value and down raises it; for example, 3 becomes 2 on
                            // up.
                            picker.setValue(picker.getValue() - 1);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            picker.setValue(picker.getValue() + 1);
                            return true;
                        default:
                            return false;
                    }
                } else
                    return false;
            }
        });
    }
}
