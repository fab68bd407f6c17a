/*
 * Integer identifiers, one per named array, kept as constants so other code can refer to an array
 * by name. The values run consecutively from 0x7f030000 to 0x7f03001c, in alphabetical order of
 * the names, so there are 29 of them.
 */
package app.core;

/**
 * Nothing in it but constants; no instance holds state.
 */
final public class ArrayIds {

    public static final int cast_expanded_controller_default_control_buttons = 0x7f030000;
    public static final int cast_mini_controller_default_control_buttons = 0x7f030001;
    public static final int catchup_type_entries = 0x7f030002;
    /**
     * Most names come in entries and values pairs with neighbouring identifiers. The suffixes
     * suggest the two arrays of a pair are meant to be used together, though nothing here links
     * them.
     */
    public static final int channel_list_content_entries = 0x7f030003;
    public static final int channel_list_content_values = 0x7f030004;
    public static final int clock_entries = 0x7f030005;
    public static final int clock_values = 0x7f030006;
    public static final int default_aspect_ratio_entries = 0x7f030007;
    public static final int default_aspect_ratio_values = 0x7f030008;
    public static final int dpad_switch_channels_entries = 0x7f030009;
    public static final int dpad_switch_channels_values = 0x7f03000a;
    public static final int hardware_acceleration_entries = 0x7f03000b;
    public static final int hardware_acceleration_values = 0x7f03000c;
    /**
     * Unlike its neighbours, language_values has no entries counterpart here, and neither does
     * proxy_type_values.
     */
    public static final int language_values = 0x7f03000d;
    public static final int match_favorites_entries = 0x7f03000e;
    public static final int match_favorites_values = 0x7f03000f;
    public static final int player_entries = 0x7f030010;
    public static final int player_values = 0x7f030011;
    public static final int playlist_update_period_entries = 0x7f030012;
    public static final int playlist_update_period_values = 0x7f030013;
    public static final int proxy_type_values = 0x7f030014;
    /**
     * special_locale_codes and theme_names pair with a names or values array rather than an
     * entries array.
     */
    public static final int special_locale_codes = 0x7f030015;
    public static final int special_locale_names = 0x7f030016;
    public static final int start_page_entries = 0x7f030017;
    public static final int start_page_values = 0x7f030018;
    public static final int theme_names = 0x7f030019;
    public static final int theme_values = 0x7f03001a;
    public static final int video_screen_orientation_entries = 0x7f03001b;
    public static final int video_screen_orientation_values = 0x7f03001c;
}
