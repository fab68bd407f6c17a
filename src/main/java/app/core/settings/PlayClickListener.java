/*
 * Handles a tap on the program-details play button: it closes the dialog, combines the channel's
 * playback request with the catch-up window, builds a catch-up URI and hands both, as a play
 * command, to the dialog's play listener.
 */
package app.core.settings;

import android.net.Uri;
import android.view.View;

import app.catchup.CatchupParams;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class PlayClickListener implements View.OnClickListener {
    public final ProgramDetailsDialog dialog;
    public final PlaybackRequest channelOptions;
    public final CatchupParams program;

    public PlayClickListener(ProgramDetailsDialog dialog,
                             PlaybackRequest channelOptions,
                             CatchupParams program) {
        this.dialog = dialog;
        this.channelOptions = channelOptions;
        this.program = program;
    }

    @Override
    public void onClick(View v) {
        dialog.dismissAllowingStateLoss();

        PlaybackRequest request = channelOptions.withCatchup(program);
        // Whether a cast session is connected is read at tap time and passed to the URL builder,
        // so the URL follows the current output.
        Uri uri = Uri.parse(request.buildCatchupUrl(
                ChromecastService.getInstance(dialog.requireContext()).castConnected));

        dialog.listener.onPlayRequested(new PlayCommand(uri, request));
    }

}
