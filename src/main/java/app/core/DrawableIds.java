/*
 * Collects drawable resource ids as static int fields, so other code names them through this class
 * instead of R. Each field only copies the R field of the same name. The class holds no other
 * state and has no methods.
 */
package app.core;

/**
 * Drawable resource ids. Each value is the packaged resource's id.
 */
final public class DrawableIds {

    /**
     * The right-hand name must exist among the merged drawables at build time. Removing or
     * renaming that resource makes this line fail to compile rather than fail at run time.
     */
    public static final int abc_ic_search_api_material = R.drawable.abc_ic_search_api_material;
    public static final int cast_ic_notification_disconnect = R.drawable.cast_ic_notification_disconnect;
    public static final int cast_ic_notification_pause = R.drawable.cast_ic_notification_pause;
    public static final int cast_ic_notification_play = R.drawable.cast_ic_notification_play;
    public static final int cast_ic_notification_skip_next = R.drawable.cast_ic_notification_skip_next;
    public static final int cast_ic_notification_skip_prev = R.drawable.cast_ic_notification_skip_prev;
    /**
     * Fields are kept in alphabetical order by name, so a new drawable goes in its sorted place.
     */
    public static final int ic_action_create_new_folder = R.drawable.ic_action_create_new_folder;
    public static final int ic_file_white_36dp = R.drawable.ic_file_white_36dp;
    public static final int ic_folder_white_36dp = R.drawable.ic_folder_white_36dp;
    public static final int ic_link_white_36dp = R.drawable.ic_link_white_36dp;
    public static final int ic_lock_close = R.drawable.ic_lock_close;
    public static final int ic_lock_open = R.drawable.ic_lock_open;
    public static final int ic_lock_white_36dp = R.drawable.ic_lock_white_36dp;
    public static final int ic_pause_white_36dp = R.drawable.ic_pause_white_36dp;
    public static final int ic_play_arrow_white_36dp = R.drawable.ic_play_arrow_white_36dp;
    public static final int ic_star = R.drawable.ic_star;
    public static final int ic_star_empty = R.drawable.ic_star_empty;
    public static final int ic_transcoding = R.drawable.ic_transcoding;
    public static final int ic_view_grid_white_24dp = R.drawable.ic_view_grid_white_24dp;
    public static final int ic_view_list_white_24dp = R.drawable.ic_view_list_white_24dp;
    public static final int ic_view_module_white_24dp = R.drawable.ic_view_module_white_24dp;
    /**
     * Resource ids are generated at build time and may differ from one build to the next. Keep
     * these ints in memory only, and never persist them in preferences or a database.
     */
    public static final int selectable_list_item_background = R.drawable.selectable_list_item_background;
    public static final int selectable_list_item_background_tv = R.drawable.selectable_list_item_background_tv;
    public static final int spinner_close = R.drawable.spinner_close;
    public static final int spinner_open = R.drawable.spinner_open;
}
