/*
 * Integer identifiers for three named preference definitions.
 */
package app.core;

final public class PreferenceIds {

    public static final int parental_control_settings = 0x7f120000;
    public static final int player_settings = 0x7f120001;
    public static final int provider_paths = 0x7f120002;
}
