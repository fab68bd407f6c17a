/*
 * Shows the internal player's settings screen: on creation it sets the title and fills the
 * activity with preferences from the player_settings resource.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;

import app.core.StringIds;
import app.core.PreferenceIds;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;

public class VideoPlayerPreferenceActivity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringIds.preference_internal_player);
        addPreferencesFromResource(PreferenceIds.player_settings);
    }
}
