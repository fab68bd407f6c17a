/*
 * Displays the open-source licenses page bundled in the app assets inside a WebView, with a
 * localized title and an Up arrow in the action bar.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;

public class LicensesActivity extends IptvBaseActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_licenses);
        setTitle(getResources().getString(StringIds.open_source_licenses));
        WebView wv = findViewById(ResourceIds.web_view);
        wv.loadUrl("file:///android_asset/open_source_licenses.html");

        ActionBar supportActionBar = getSupportActionBar();
        // The support action bar can be null, so Up is enabled only when one exists.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
