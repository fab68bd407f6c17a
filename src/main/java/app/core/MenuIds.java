/*
 * Integer identifiers for named menus, as consecutive constants from 0x7f0d0000 to 0x7f0d0006.
 */
package app.core;

final public class MenuIds {

    public static final int about_menu_items = 0x7f0d0000;
    public static final int chromecast_menu = 0x7f0d0001;
    public static final int navigation_menu = 0x7f0d0002;
    public static final int parentcontrol_menu_items = 0x7f0d0003;
    public static final int refresh_menu_items = 0x7f0d0004;
    public static final int settings_menu_items = 0x7f0d0005;
    public static final int video_player_menu = 0x7f0d0006;
}
