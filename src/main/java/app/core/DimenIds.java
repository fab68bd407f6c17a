package app.core;

/**
 * Dimension resource ids. Each value is the packaged resource's id.
 */
final public class DimenIds {

    public static final int channel_tile_padding = R.dimen.channel_tile_padding;
    public static final int channel_tile_width = R.dimen.channel_tile_width;
    public static final int channels_fragment_width = R.dimen.channels_fragment_width;
    public static final int dialog_select_channel_offset = R.dimen.dialog_select_channel_offset;
}
