/*
 * Shows a dialog that asks for a folder name. On OK it creates that folder inside the host
 * activity's currentPath. Cancel and an empty name change nothing.
 */
package e.a.a.a.a.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.util.StringUtils;

import java.io.File;

import ru.bellevio.android.iptv.common.SelectDirectoryActivity;
import ru.bellevio.android.iptv.common.SelectFileActivity;

public class NewFolderDialogFragment extends DialogFragment {

    /**
     * Kept as a field so the OK listener can find the name field after the dialog is built.
     */
    public View dialogView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout root's own layout params; the AlertDialog
        // supplies the container.
        dialogView = inflater.inflate(LayoutIds.dialog_new_folder, null);
        // Создаем AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Настраиваем его
        builder.setView(dialogView)
                .setNegativeButton(StringIds.button_cancel, null)
                .setPositiveButton(StringIds.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                EditText edit = dialogView
                                        .findViewById(ResourceIds.new_folder);
                                // The host activity must be a SelectDirectoryActivity, or this
                                // cast throws when OK is pressed.
                                SelectFileActivity activity = (SelectDirectoryActivity) getActivity();
                                String folderName = edit.getText().toString();
                                if (!StringUtils.isEmpty(folderName)) {
                                    // mkdir creates only the last path level and returns false
                                    // without throwing when the folder exists or the parent is
                                    // missing. A name containing "/" is treated as a nested path.
                                    new File(activity.currentPath + "/" + folderName).mkdir();
                                }
                            }
                        });

        return builder.create();
    }
}
