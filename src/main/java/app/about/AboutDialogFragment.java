/*
 * Builds an alert dialog titled with the app name, showing the installed version name as its
 * message. Its OK button only dismisses the dialog, and its neutral button opens LicensesActivity.
 */
package app.about;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.StringIds;

import ru.bellevio.android.iptv.common.LicensesActivity;

/**
 * Shows the app name and version, and opens the open source licenses.
 */
public class AboutDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        String version;
        try {
            // Flags 0 ask for only the basic package info of this app's own package. If the name
            // lookup fails, the message falls back to empty so the dialog still opens.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }

        // OK gets a null listener, so it only closes the dialog. The neutral lambda reuses the
        // context taken from requireContext before building.
        return new AlertDialog.Builder(context)
                .setTitle(StringIds.app_name)
                .setMessage(version)
                .setPositiveButton(StringIds.button_ok, null)
                .setNeutralButton(StringIds.open_source_licenses, (dialog, which) ->
                        startActivity(new Intent(context, LicensesActivity.class)))
                .create();
    }
}
