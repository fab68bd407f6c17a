/*
 * Click handler for the import snackbar's Details action. It opens a message dialog showing the
 * error text that the owning ImportConfigFragment stored in its details field.
 */
package app.core;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import e.a.a.a.a.dialogs.MessageDialogFragment;
import app.core.factory.Utils;

public class ImportDetailsListener implements View.OnClickListener {

    public final ImportConfigFragment fragment;

    public ImportDetailsListener(ImportConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FragmentManager mf = fragment.getActivity().getSupportFragmentManager();

        // Read at click time rather than at construction, so it reflects the most recent failed
        // import.
        String errMsg = fragment.details;

        MessageDialogFragment fr = new MessageDialogFragment();
        Bundle b = new Bundle();
        // The text travels to the dialog in its arguments under "MESSAGE_KEY".
        b.putString("MESSAGE_KEY", errMsg);
        fr.setArguments(b);
        Utils.showDialog(mf, fr);
    }
}
