/*
 * Copies the NumberPickerPreference styleable array and its attribute indexes out of R into one
 * place.
 */
package app.core;

/**
 * Styleable arrays and attribute indexes read by code. Each value is the packaged one.
 */
final public class StyleableIds {

    public static final int[] NumberPickerPreference = R.styleable.NumberPickerPreference;
    /**
     * These ints are positions within the array at 211. They are valid only with a TypedArray
     * obtained for that same array.
     */
    public static final int NumberPickerPreference_defaultValue = R.styleable.NumberPickerPreference_defaultValue;
    public static final int NumberPickerPreference_max = R.styleable.NumberPickerPreference_max;
    public static final int NumberPickerPreference_maxExternal = R.styleable.NumberPickerPreference_maxExternal;
    public static final int NumberPickerPreference_min = R.styleable.NumberPickerPreference_min;
    public static final int NumberPickerPreference_minExternal = R.styleable.NumberPickerPreference_minExternal;
}
