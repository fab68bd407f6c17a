/*
 * A folder picker built on the file browser. Tapping a directory navigates into it and marks it as
 * selected; files are ignored. The confirm button returns the marked folder, and cancel finishes
 * without setting a result. It starts at the intent's "PATH_CHANGE" extra and adds a menu item
 * that opens a new-folder dialog.
 */
package ru.bellevio.android.iptv.common;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import e.a.a.a.a.dialogs.NewFolderDialogFragment;
import app.core.util.TintUtils;
import app.core.factory.Utils;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import java.io.File;

public class SelectDirectoryActivity extends SelectFileActivity {
    /**
     * The folder returned on confirm. It follows currentPath at creation, on each navigation and
     * on each back step.
     */
    public File selectedDirectory;

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == ResourceIds.confirm_folder_button) {
                finishWithResult(selectedDirectory);
            }
            else if (id == ResourceIds.cancel_button) {
                finish();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item id 0 is the one onOptionsItemSelected matches to open the dialog.
        menu.add(0, 0, 0, StringIds.select_folder_menu_create);
        MenuItem icon = menu.getItem(0).setIcon(DrawableIds.ic_action_create_new_folder);
        MenuItemCompat.setShowAsAction(icon, MenuItem.SHOW_AS_ACTION_ALWAYS);

        TintUtils.tintMenuIcons(menu, TintUtils.getTintColor(getSupportActionBar().getThemedContext()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFileSelected(File file) {
        // Unlike the base class, files are ignored, so tapping one never finishes the activity.
        if (file.isDirectory()) {
            currentPath = file.getAbsolutePath();
            navigateTo(currentPath);
            selectedDirectory = file;
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // Back marks the folder it shows again.
        selectedDirectory = new File(currentPath);
    }

    @Override
    public void readPathFromIntent()
    {
        // Unlike the base lookup there is no fallback path, and the extras must be present. The
        // base onBackStackChanged also calls this when the stack empties, so returning to the
        // start folder rereads the extra.
        currentPath = getIntent().getExtras().getString("PATH_CHANGE");
    }

    @Override
    public void updateTitle() {
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getResources().getString(StringIds.select_folder_intro));
        bar.setSubtitle(currentPath);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Set before super.onCreate, because the base class replaces containerId only while it is
        // still -1 and adds the first fragment into it.
        containerId = ResourceIds.select_file_fragment_container;
        super.onCreate(icicle);
        this.setContentView(LayoutIds.activity_select_directory);
        updateTitle();

        // The start folder counts as selected, so confirming straight away returns it.
        selectedDirectory = new File(currentPath);
        ((Button) findViewById(ResourceIds.confirm_folder_button)).setOnClickListener(buttonClickListener);
        ((Button) findViewById(ResourceIds.cancel_button)).setOnClickListener(buttonClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            Utils.showDialog(getSupportFragmentManager(), new NewFolderDialogFragment());
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }
}
