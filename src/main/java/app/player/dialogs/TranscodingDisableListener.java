/*
 * Handles the OK button: for the performance warning it calls setTranscodingEnabled with never_ask
 * false, which stores the transcoding flag as true but leaves the never-ask flag unset.
 */
package app.player.dialogs;

import android.content.DialogInterface;

public class TranscodingDisableListener implements DialogInterface.OnClickListener {
    public final PerformanceWarningDialog owner;

    public TranscodingDisableListener(PerformanceWarningDialog dialog)
    {
        this.owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(PerformanceWarningDialog.getWarningType(owner))
        {
            case PerformanceWarning:
                PerformanceWarningDialog.setTranscodingEnabled(owner, false);
                break;
        }
    }
}
