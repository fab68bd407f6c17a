/*
 * Snackbar action that opens the system app-details screen for this package. It starts that screen
 * from the owner's fragment when there is one, so the result with requestCode reaches that
 * fragment, and otherwise from the activity.
 */
package app.core.util;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.strings.LogStrings;

public class OpenAppSettingsListener implements View.OnClickListener {

    public final PermissionPrompt owner;

    public OpenAppSettingsListener(PermissionPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse(LogStrings.newBuilder("package:").append(owner.activity.getPackageName()).toString()));
        Fragment fragment = owner.fragment;
        if (fragment != null) {
            fragment.startActivityForResult(intent, owner.requestCode);
        } else {
            owner.activity.startActivityForResult(intent, owner.requestCode);
        }
        // After the launch, a toast shows owner.requestId, the state becomes Requested and
        // onGranted is called, which in PermissionPrompt dismisses the snackbar.
        Toast.makeText(owner.activity.getApplicationContext(), owner.requestId, Toast.LENGTH_LONG).show();
        owner.state = PermissionRequest.PermissionState.Requested;
        owner.onGranted();
    }
}
