/*
 * Settings screen whose behaviour comes entirely from IptvPreferenceActivity.
 */
package ua.net.ku.deltatv;

import ru.bellevio.android.iptv.common.IptvPreferenceActivity;

public class SettingsActivity extends IptvPreferenceActivity {}
