/*
 * show displays a dialog at once while shown is true, at most one per dialog class. Otherwise it
 * stores the request in pendingShow as a DelayedShow for whoever runs it later.
 */
package e.a.a.a.a.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.factory.Utils;

/**
 * Shows dialogs at once or keeps them pending until showing is allowed.
 */
public class DialogHelper {

    public final FragmentManager fragmentManager;
    public Runnable pendingShow;
    /**
     * While false, show only records the request in pendingShow.
     */
    public boolean shown;

    public DialogHelper(final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show(DialogFragment dialog) {
        // The tag is the class's simple name, so two dialogs of the same class can't be visible
        // together.
        String tag = dialog.getClass().getSimpleName();
        if (shown) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                Utils.showDialogWithTag(fragmentManager, dialog, false, tag);
            }
        } else {
            // Each new request replaces the earlier pending one, so only the last is kept.
            pendingShow = new DelayedShow(this, dialog, false, tag);
        }
    }
}
