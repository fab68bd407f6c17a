package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.core.util.LocaleUtils;
import app.core.util.ThemeHelper;

/**
 * Base of the app's activities: applies the chosen language and theme, and restarts itself when
 * the theme was changed in the settings.
 */
public abstract class IptvBaseActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        // The language is applied before super, so resources load with it.
        super.attachBaseContext(LocaleUtils.applyLanguage(newBase, newBase.getResources().getConfiguration()));
    }

    /**
     * Sets the theme of the activity; runs before super.onCreate, so before any view is inflated.
     * The default is the theme with an action bar.
     */
    public void applyTheme() {
        ThemeHelper.applyThemeStyle(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the activity when the theme setting differs from the theme it was built with.
        ThemeHelper.applyActiveTheme(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back the way Back does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
