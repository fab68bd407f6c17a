/*
 * Handles the never-ask button: for the performance warning it calls setTranscodingEnabled with
 * never_ask true, which stores both the transcoding flag and the never-ask flag.
 */
package app.player.dialogs;

import android.content.DialogInterface;

public class TranscodingEnableListener implements DialogInterface.OnClickListener {
    public final PerformanceWarningDialog owner;

    public TranscodingEnableListener(PerformanceWarningDialog dialog)
    {
        this.owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(PerformanceWarningDialog.getWarningType(owner))
        {
            case PerformanceWarning:
                PerformanceWarningDialog.setTranscodingEnabled(owner, true);
                break;
        }
    }
}
