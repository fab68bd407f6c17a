package org.iptv.player.android.common;

/**
 * Dimension resource ids of the player, the same as in {@link app.core.DimenIds}.
 */
final public class DimenIds {

    public static final int channels_fragment_width = app.core.DimenIds.channels_fragment_width;
}
