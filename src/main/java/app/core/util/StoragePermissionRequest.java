/*
 * Fixes PermissionPrompt to the WRITE_EXTERNAL_STORAGE permission and the storage settings tip,
 * built from either an activity or a fragment; subclasses still supply createSnackbar.
 */
package app.core.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.core.PermissionRequestKind;
import app.core.StringIds;

public abstract class StoragePermissionRequest extends PermissionPrompt {

    public StoragePermissionRequest(Activity activity, PermissionRequestKind callback) {
        super(activity, "android.permission.WRITE_EXTERNAL_STORAGE", callback, StringIds.storage_permission_settings_tip);
    }

    public StoragePermissionRequest(Fragment fragment, PermissionRequestKind callback) {
        super(fragment, "android.permission.WRITE_EXTERNAL_STORAGE", callback, StringIds.storage_permission_settings_tip);
    }
}
