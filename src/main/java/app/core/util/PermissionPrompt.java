/*
 * Shows a snackbar after a permission is denied, offering either a new request or the system
 * settings screen, and hides it when the permission is requested again or granted. Subclasses
 * supply the snackbar through createSnackbar. The permission, activity and optional fragment are
 * held by PermissionRequest.
 */
package app.core.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.core.PermissionRequestKind;
import app.core.ResourceIds;
import app.core.StringIds;

public abstract class PermissionPrompt extends PermissionRequest {

    public Snackbar snackbar = null;

    public PermissionPrompt(Activity activity, String permission, PermissionRequestKind callback, int settingsTipId) {
        super(permission, callback, settingsTipId, activity, null);
    }

    public PermissionPrompt(Fragment fragment, String permission, PermissionRequestKind callback, int settingsTipId) {
        super(permission, callback, settingsTipId, fragment.getActivity(), fragment);
    }

    @Override
    public void onDenied() {
        boolean permissionDeclared;
        // Looks for the permission in the manifest's requested list; if it is not declared, or the
        // package lookup fails, no snackbar is shown.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissionDeclared = false;
            if (packageInfo.requestedPermissions != null) {
                for (String permission :packageInfo.requestedPermissions) {
                    if (this.permission.equals(permission)) {
                        permissionDeclared = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            permissionDeclared = false;
        }
        if (permissionDeclared) {
            snackbar = createSnackbar();
            TextView textView = (TextView) snackbar.getView().findViewById(ResourceIds.snackbar_text);
            // Allows up to five lines so longer explanation text is not cut short.
            textView.setMaxLines(5);
            // shouldShowRequestPermissionRationale returns false once the user has chosen not to
            // be asked again; in that case the action opens the settings screen instead of
            // repeating the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                snackbar.setAction(StringIds.grant_permission, new GrantPermissionListener(this));
            } else {
                snackbar.setAction(StringIds.system_settings, new OpenAppSettingsListener(this));
            }
            snackbar.show();
        }
    }

    @Override
    public void onRequested() {
        dismissSnackbar();
    }

    @Override
    public void onGranted() {
        dismissSnackbar();
    }

    /**
     * Does nothing until onDenied has created a snackbar.
     */
    public final void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    public abstract Snackbar createSnackbar();
}
