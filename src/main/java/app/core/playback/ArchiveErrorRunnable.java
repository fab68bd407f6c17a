/*
 * Handles a playback error on the video activity by picking one of three outcomes and showing an
 * error title. The first applies when catchup settings exist and either the schedule is not live
 * or the player is seeking: it cancels the seek, re-resolves the schedule's command for the
 * current cast state and hands it to ensurePlayer. The second applies when a VLC player has a cast
 * connection but no renderer: it ends the cast session and names the device. Otherwise it reports
 * a channel error and stops the player. In every case the error title is shown and the overlay
 * title is cleared and hidden.
 */
package app.core.playback;

import android.view.View;

import com.google.android.gms.cast.framework.CastContext;

import app.core.ProgramManager;
import app.core.R;
import app.core.playback.state.ScheduleSource;
import app.player.vlc.CastRendererManager;
import app.player.vlc.VlcPlayer;
import app.catchup.CatchupHelper;
import app.catchup.CatchupParams;
import app.playback.model.PlayCommand;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class ArchiveErrorRunnable implements Runnable {
    public final VideoActivity activity;

    public ArchiveErrorRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ProgramManager programManager = ProgramManager.getInstance();

        ScheduleSource schedule = programManager.scheduleData.getValue();
        CatchupParams catchup = schedule != null ? schedule.settings : null;

        // playbackService is checked first because the same condition calls getPlayer on it.
        if (activity.playbackService != null &&
                schedule != null &&
                catchup != null &&
                (!catchup.isLive() || activity.playbackService.getPlayer().isSeeking())) {
            activity.errorTitle.setText(R.string.error_playing_archive_to_live);
            activity.handler.removeMessages(VideoActivity.MSG_CLEAR_TEXT);
            // Removing first keeps a single pending MSG_CLEAR_TEXT, due in 5 seconds.
            activity.handler.sendEmptyMessageDelayed(VideoActivity.MSG_CLEAR_TEXT, 5000);

            activity.playbackService.getPlayer().cancelSeek();

            boolean castConnected = ChromecastService.getInstance(activity).castConnected;

            PlayCommand command = CatchupHelper.resolveUri(schedule.command, castConnected);

            activity.playbackService.ensurePlayer(command, false);
        }
        else {
            // Cast counts as unavailable only when all four hold: a service exists, its player is
            // a VlcPlayer, the Chromecast service reports a connection, and no renderer is found.
            boolean isCastUnavailable = activity.playbackService != null &&
                                        (activity.playbackService.getPlayer() instanceof VlcPlayer) &&
                                        activity.chromecastService.castConnected &&
                                        CastRendererManager.getInstance(activity).findRenderer() == null;

            if (isCastUnavailable) {
                String deviceName = activity.chromecastService.getDeviceName();
                ChromecastService chromecastService = activity.chromecastService;
                if (chromecastService.castAvailable) {
                    // Guarded by castAvailable before the shared CastContext is looked up; passing
                    // true to endCurrentSession also stops casting on the receiver.
                    CastContext.getSharedInstance(chromecastService.appContext).getSessionManager().endCurrentSession(true);
                }

                // Spaces in the device name become narrow no-break spaces (U+202F), so the name is
                // not split across lines.
                activity.errorTitle.setText(String.format(activity.getString(R.string.error_connecting_device), deviceName == null ?
                        "Unknown\u202FDevice" : deviceName.replace(' ', '\u202F')));
            }
            else {
                activity.errorTitle.setText(R.string.error_playing_channel);
                if (activity.playbackService != null) {
                    activity.playbackService.getPlayer().stopWith(null);
                }
            }
        }

        activity.errorTitle.setVisibility(View.VISIBLE);
        activity.overlayTitle.setText("");
        activity.overlayTitle.setVisibility(View.GONE);
    }
}
