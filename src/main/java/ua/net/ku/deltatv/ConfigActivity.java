package ua.net.ku.deltatv;

import androidx.fragment.app.Fragment;

import app.core.ExportConfigFragment;
import app.core.ImportConfigFragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;

/**
 * Hosts the config export, or import, screen that the settings open; the intent's action picks
 * which.
 */
public class ConfigActivity extends BaseSinglePaneActivity {

    public static final String ACTION_EXPORT = "ua.net.ku.deltatv.EXPORT_CONFIG";

    @Override
    public Fragment createFragment() {
        return ACTION_EXPORT.equals(getIntent().getAction()) ? new ExportConfigFragment() : new ImportConfigFragment();
    }
}
