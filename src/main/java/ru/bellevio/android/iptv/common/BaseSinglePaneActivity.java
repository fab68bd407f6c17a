package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Activity that shows one fragment. The fragment gets the intent as its arguments: the extras,
 * and the data under "_uri". The title is the intent's EXTRA_TITLE when it has one.
 */
public abstract class BaseSinglePaneActivity extends IptvBaseActivity {

    public abstract Fragment createFragment();

    /**
     * Sets the theme before any view is inflated; the default is the theme with an action bar.
     */
    public void setupTheme() {
        super.applyTheme();
    }

    @Override
    public void applyTheme() {
        setupTheme();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title given with the intent (the channel of a schedule) names the screen.
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null)
            setTitle(title);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(intentToArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "single_pane")
                    .commit();
        }
    }

    public static Bundle intentToArguments(Intent intent) {
        Bundle arguments = new Bundle();
        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }
}
