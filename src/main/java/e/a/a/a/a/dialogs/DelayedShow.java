/*
 * A Runnable that shows its dialog fragment through its owner's FragmentManager when run. It skips
 * the dialog if a fragment with the same tag is already present.
 */
package e.a.a.a.a.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.factory.Utils;

/**
 * Action to show dialogs.
 */
public class DelayedShow implements Runnable {
    public final DialogHelper owner;
    public final DialogFragment fragment;
    public final boolean allowStateLoss;
    public final String tag;

    public DelayedShow(DialogHelper owner, DialogFragment fragment, boolean allowStateLoss,
                        String tag) {
        this.owner = owner;
        this.fragment = fragment;
        this.allowStateLoss = allowStateLoss;
        this.tag = tag;
    }

    @Override
    public void run() {
        FragmentManager fm = owner.fragmentManager;
        // The tag check keeps a second copy from appearing if this runs twice or the dialog
        // already exists.
        if (fm.findFragmentByTag(tag) == null) {
            Utils.showDialogWithTag(fm, fragment, allowStateLoss, tag);
        }
    }
}
