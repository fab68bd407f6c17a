/*
 * Shows a no Wi-Fi warning with a "don't show again" checkbox. Both buttons save check_wifi_state
 * as the opposite of the checkbox. The enable button also opens the system Wi-Fi settings.
 * Dismissing the dialog any other way saves nothing.
 */
package e.a.a.a.a.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.util.AppPrefs;
import app.strings.LogStrings;

public class NoWifiDialogFragment extends DialogFragment {

    /**
     * Kept as a field so both button handlers can read the checkbox state after the dialog is
     * built.
     */
    public CheckBox notShowAgainBox;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(LayoutIds.dialog_no_wifi, null);
        notShowAgainBox = dialogView.findViewById(ResourceIds.not_show_again);
        // Создаем AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Настраиваем его
        builder.setTitle(StringIds.dialog_no_wifi_title)
                .setView(dialogView)
                .setPositiveButton(StringIds.dialog_no_wifi_button_enable,
                        (dialogInterface, i) -> {
                            AppPrefs pref = AppPrefs.getInstance(getActivity());
                            // A checked box stores false, which turns the check off; an unchecked
                            // box stores true.
                            LogStrings.putBoolean(pref.prefs, "check_wifi_state",
                                    !notShowAgainBox.isChecked());
                            // Opens the system Wi-Fi settings screen so the user can turn Wi-Fi
                            // on.
                            startActivity(new Intent(
                                    android.provider.Settings.ACTION_WIFI_SETTINGS));
                        }).setNegativeButton(
                                StringIds.dialog_no_wifi_button_continue,
                                (dialogInterface, i) -> {
                                    // Continue saves the same preference as enable but does not
                                    // leave the app.
                                    AppPrefs pref = AppPrefs.getInstance(getActivity());
                                    LogStrings.putBoolean(pref.prefs, "check_wifi_state",
                                            !notShowAgainBox.isChecked());
                                });

        return builder.create();
    }
}
