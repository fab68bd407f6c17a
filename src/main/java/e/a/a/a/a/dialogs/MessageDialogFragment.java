/*
 * Builds an alert dialog that shows the string under the "MESSAGE_KEY" argument, with an OK button
 * that only closes it.
 */
package e.a.a.a.a.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.StringIds;

public class MessageDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key gives a null message, and the dialog then shows only the button.
            String message = arguments.getString("MESSAGE_KEY");
            return new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(
                            context.getResources().getString(StringIds.button_ok),
                            null)
                    .create();
        }
        return null;
    }
}
