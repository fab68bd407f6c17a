package app.core;

/**
 * Theme attribute ids read by code. Each value is the packaged resource's id.
 */
final public class AttrIds {

    public static final int actionBarSize = R.attr.actionBarSize;
    public static final int colorControlActivated = R.attr.colorControlActivated;
    public static final int colorControlNormal = R.attr.colorControlNormal;
    public static final int subtitleTextAppearance = R.attr.subtitleTextAppearance;
    public static final int titleTextAppearance = R.attr.titleTextAppearance;
}
