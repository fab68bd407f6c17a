/*
 * Handles the Cancel button of the performance warning dialog. For that warning type it stops the
 * player of the running playback service, if there is one, and finishes the video activity.
 */
package app.player.dialogs;

import android.content.DialogInterface;

import app.core.playback.PlaybackServiceHolder;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class ExitClickListener implements DialogInterface.OnClickListener {

    public final PerformanceWarningDialog owner;
    public final VideoActivity activity;

    public ExitClickListener(PerformanceWarningDialog dialog, VideoActivity activity)
    {
        this.owner = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The warning type is read from the dialog's arguments when the button is clicked.
        switch(PerformanceWarningDialog.getWarningType(owner))
        {
            case PerformanceWarning:
                PlaybackService playbackService = PlaybackServiceHolder.getService();
                if(playbackService != null) {
                    playbackService.getPlayer().stopWith(null);
                }
                activity.finish();
                break;
        }
    }
}
