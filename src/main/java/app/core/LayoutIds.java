/*
 * Gathers layout resource ids as static int fields named after their resources. There is no logic
 * here: each field copies the R field of the same name.
 */
package app.core;

/**
 * Layout resource ids. Each value is the packaged resource's id.
 */
final public class LayoutIds {

    /**
     * Fields stay in alphabetical order by name. A new layout goes in its sorted place, and its
     * right-hand side must name an existing layout or this class will not compile.
     */
    public static final int activity_licenses = R.layout.activity_licenses;
    public static final int activity_select_directory = R.layout.activity_select_directory;
    public static final int activity_video_player = R.layout.activity_video_player;
    public static final int dialog_new_folder = R.layout.dialog_new_folder;
    public static final int dialog_no_wifi = R.layout.dialog_no_wifi;
    public static final int dialog_number_picker = R.layout.dialog_number_picker;
    public static final int dialog_pin_code = R.layout.dialog_pin_code;
    public static final int dialog_proxy_setup = R.layout.dialog_proxy_setup;
    public static final int dialog_select_channel = R.layout.dialog_select_channel;
    public static final int dialog_video_player_settings = R.layout.dialog_video_player_settings;
    public static final int fragment_export_config = R.layout.fragment_export_config;
    public static final int fragment_import_config = R.layout.fragment_import_config;
    public static final int fragment_player_schedule = R.layout.fragment_player_schedule;
    public static final int fragment_program_details = R.layout.fragment_program_details;
    public static final int fragment_recycler = R.layout.fragment_recycler;
    public static final int fragment_viewpager = R.layout.fragment_viewpager;
    public static final int include_favorites_empty = R.layout.include_favorites_empty;
    /**
     * The grid, list and tile item layouts are separate resources with distinct ids. Switching
     * between them means choosing a different one of these fields.
     */
    public static final int item_channel_grid = R.layout.item_channel_grid;
    public static final int item_channel_list = R.layout.item_channel_list;
    public static final int item_channel_tile = R.layout.item_channel_tile;
    public static final int item_player_schedule = R.layout.item_player_schedule;
    public static final int item_player_schedule_day = R.layout.item_player_schedule_day;
    public static final int item_schedule = R.layout.item_schedule;
    public static final int item_schedule_category = R.layout.item_schedule_category;
    public static final int item_text_list = R.layout.item_text_list;
    public static final int widget_media_controller = R.layout.widget_media_controller;
}
