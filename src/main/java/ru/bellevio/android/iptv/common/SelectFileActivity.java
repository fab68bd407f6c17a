/*
 * Lets the user browse storage and pick a file, returning its file Uri as the activity result.
 * Each directory is shown by a FileBrowserFragment. Entering a directory replaces the fragment and
 * pushes a back-stack entry named with its path, so onBackStackChanged recovers currentPath from
 * the top entry, or from the intent once the stack is empty. currentPath also drives the title and
 * is saved under "path" for recreation. The storage permission helper is checked in onCreate, fed
 * permission and activity results, and restarts the browser loaders once access is granted.
 */
package ru.bellevio.android.iptv.common;

import app.util.StringUtils;
import app.core.FileBrowserFragment;
import app.core.PermissionRequestKind;
import app.core.StringIds;
import app.core.util.PermissionPrompt;
import app.core.util.StoragePermissionRequest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

public class SelectFileActivity extends IptvBaseActivity implements FileBrowserFragment.FileSelectListener,
        FragmentManager.OnBackStackChangedListener {
    public FragmentManager fragmentManager;

    public final PermissionPrompt permissionHelper = new StoragePermissionHandler();
    public String currentPath;

    // Container of the file list fragments; android.R.id.content unless a subclass sets it
    public int containerId = -1;

    public void navigateTo(String path) {
        Fragment newFragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        newFragment.setArguments(args);

        // The entry name is the path itself; onBackStackChanged reads it back when the user steps
        // back.
        fragmentManager.beginTransaction()
                .replace(containerId, newFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(path)
                .commit();
    }

    public void readPathFromIntent()
    {
        Bundle bundle = getIntent().getExtras();
        // Missing extras or an empty "FILEPATH_SELECT" fall back to the external storage root.
        String path = "";

        if(bundle != null) {
            path = bundle.getString("FILEPATH_SELECT");
        }

        if (StringUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        currentPath = path;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ActionBar b = getSupportActionBar();
        b.setDisplayHomeAsUpEnabled(true);

        fragmentManager = getSupportFragmentManager();

        fragmentManager.addOnBackStackChangedListener(this);

        // -1 means no subclass chose a container before this point.
        if (containerId == -1) {
            containerId = android.R.id.content;
        }

        // The first folder is added without a back-stack entry, so the stack counts only folders
        // entered after it.
        if (icicle == null) {
            readPathFromIntent();

            Fragment fragment = new FileBrowserFragment();
            Bundle args = new Bundle();
            args.putString("path", currentPath);
            fragment.setArguments(args);
            fragmentManager.beginTransaction().add(containerId, fragment).commit();
        } else {
            // On recreation the fragment manager restores the fragments itself; only the path
            // needs to be read back.
            currentPath = icicle.getString("path");
        }

        updateTitle();

        permissionHelper.checkPermission();
    }

    @Override
    public void onFileSelected(File file) {
        if (file.isDirectory()) {
            currentPath = file.getAbsolutePath();
            navigateTo(currentPath);
        } else {
            finishWithResult(file);
        }
    }

    public void finishWithResult(File file)
    {
        // A null file ends the activity as canceled.
        if (file != null) {
            Uri uri = Uri.fromFile(file);

            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public void updateTitle() {
        setTitle(currentPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        permissionHelper.onActivityResult(requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackStackChanged() {
        int backCount = fragmentManager.getBackStackEntryCount();

        if (backCount > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backCount - 1);
            // An entry without a name keeps the current path.
            currentPath = (entry.getName() != null) ? entry.getName() : currentPath;
        } else {
            // An empty stack means the start folder is showing again, so its path is read from the
            // intent.
            readPathFromIntent();
        }
        updateTitle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public class StoragePermissionHandler extends StoragePermissionRequest {
        public StoragePermissionHandler() {
            super(SelectFileActivity.this, PermissionRequestKind.Files);
        }

        @Override
        public Snackbar createSnackbar() {
            return Snackbar.make(
                    findViewById(containerId),
                    StringIds.storage_permission_required_to_access_files,
                    Snackbar.LENGTH_INDEFINITE);
        }

        @Override
        public void onGranted() {
            dismissSnackbar();

            // Each attached fragment is cast to a file browser, and its loader 0 is restarted so
            // the list reloads now that storage access is granted.
            for (Fragment f : fragmentManager.getFragments()) {
                FileBrowserFragment file = (FileBrowserFragment) f;

                // Requery the cursor.
                file.getLoaderManager().restartLoader(0, null, file.loaderCallbacks);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate when the activity is recreated.
        bundle.putString("path", currentPath);
    }
}
