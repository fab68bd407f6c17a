package app.core;

/**
 * Color resource ids. Each value is the packaged resource's id.
 */
final public class ColorIds {

    public static final int media_button = R.color.media_button;
}
