/*
 * Tags the EditText inside the platform number picker with a fixed resource id once construction
 * is done.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import app.core.ResourceIds;

/**
 * The platform NumberPicker, whose text field can be found under ResourceIds.numberpicker_input.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has built the children; each EditText child gets the same id.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                child.setId(ResourceIds.numberpicker_input);
            }
        }
    }
}
