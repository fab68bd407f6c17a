/*
 * Runs the full-screen player screen: it binds to a PlaybackService through
 * PlaybackServiceHolder.whenServiceReady, attaches itself as the player's view and event listener,
 * and reports its start, resume, pause, stop and destroy steps to the service's activity
 * callbacks. Remote keys, touch swipes and mouse-wheel scrolls are turned into channel switching,
 * play/pause, seeking, volume and brightness changes, and anything left unhandled goes on to the
 * normal view dispatch. The requested source is parsed from the intent in onNewIntent, kept in
 * initialSource and played once from onStart. Progress, info and error overlays are driven by
 * delayed messages on a main-looper Handler, and video surfaces can be added or swapped from any
 * thread, with view changes sent to the UI thread.
 */
package ru.bellevio.android.iptv.common.player;

import app.core.factory.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import app.core.DimenIds;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.PlayerHost;
import app.core.ProgramManager;
import app.core.ResourceIds;
import app.core.StringIds;
import app.chromecast.NoOpCastListener;
import app.playlist.db.ChannelStore;
import app.playlist.db.SaveChannelTask;
import e.a.a.a.a.dialogs.DialogHelper;
import app.core.settings.GuideViewModel;
import app.core.playback.PlayerMessage;
import app.core.playback.ActivityPauseTask;
import app.core.playback.ActivityResumeTask;
import app.core.playback.ActivityStartTask;
import app.core.playback.ActivityStopTask;
import app.core.playback.ArchiveErrorRunnable;
import app.core.playback.AspectRatioClickListener;
import app.core.playback.AudioTrackMenuListener;
import app.core.playback.BrightnessVolumeController;
import app.core.playback.BrightnessVolumeController.GestureMode;
import app.core.playback.BrightnessVolumeController.ScreenSize;
import app.core.playback.ChannelIconConsumer;
import app.core.playback.CodecToggleListener;
import app.core.playback.ShowChannelsClickListener;
import app.core.playback.ControllerUpdateRunnable;
import app.core.playback.PlaybackController;
import app.core.playback.PlaybackServiceHolder;
import app.core.playback.ProgressOverlayTask;
import app.core.playback.SubtitleTrackMenuListener;
import app.core.playback.VideoActivityHolder;
import app.core.playback.VideoPlayerView;
import app.player.channels.ChannelListAdapter;
import app.player.dialogs.ChannelNumberDialog;
import app.player.dialogs.VideoSettingsDialog;
import app.player.intent.AceStreamLauncher;
import app.player.intent.YoutubeLauncher;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import app.core.playback.overlay.ActionBarFocusFixer;
import app.core.playback.state.ScheduleFragment;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;
import app.core.util.AppPrefs;
import app.core.util.LocaleUtils;
import app.core.util.ObservableValue;
import app.core.util.ServiceRegistry;

import java.util.List;
import java.util.Locale;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Full-screen video player activity.
 */
public class VideoActivity extends AppCompatActivity implements PlayerHost,
        VideoPlayerView, ChannelNumberDialog.OnNumberEnteredListener, VideoPlayerView.ControllerCallbacks, PlayerListener {

    public static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * Shows the progress indicator.
     */
    private static final int MSG_SHOW_PROGRESS = 2;

    /**
     * Hides the info overlay.
     */
    private static final int MSG_HIDE_INFOBAR = 5;

    /**
     * Clears the error title.
     */
    public static final int MSG_CLEAR_TEXT = 6;

    /**
     * Found in onCreate as the fragment placed in player_ui_container. Key, touch, click and menu
     * handling read its child fragments and controller view directly, so it is expected to be set
     * before any input arrives.
     */
    public MediaControllerFragment mediaController;

    public ChromecastService chromecastService;
    /**
     * Built when the field is initialised, from this activity's support fragment manager. Both
     * getFragmentNavigator and getDialogHelper return this same instance. onPause and onResume
     * flip its shown flag, and onResume also runs any pendingShow action left on it.
     */
    public final DialogHelper fragmentNavigator = new DialogHelper(getSupportFragmentManager());

    public ImageView overlayBackgroundImage;

    public FrameLayout overlayBackground;
    public TextView overlayTitle;
    public TextView errorTitle;
    /**
     * The surface that currently shows video, together with its ready adapter in surfaceCallback.
     * Only swapSurfaces replaces the pair, and removeVideoSurface uses this surface's hashCode to
     * tell whether a given id is still the current one.
     */
    public SurfaceView videoSurface;
    public SurfaceReadyCallback surfaceCallback;
    public SurfaceView subtitlesSurface;
    public TextView subtitlesText;

    /**
     * Stays null until a whenServiceReady callback assigns it in onCreate, onNewIntent or onStart.
     * Code outside those callbacks either checks it for null or falls back to initialSource.
     */
    public PlaybackService playbackService;

    /**
     * The command parsed from the latest intent. getCurrentSourceId and the favorite toggle fall
     * back to it when the service has no current session, and onStart plays it once.
     */
    public PlayCommand initialSource;
    /**
     * Records what the info overlay is showing. hideInfoOverlay puts it back to NONE. The
     * show-progress message hides the overlay only in INFO mode, and hiding the spinner shows the
     * overlay again for any mode other than NONE.
     */
    public OverlayMode overlayMode = OverlayMode.NONE;

    public View progressContainer;

    public FrameLayout container;
    public BrightnessVolumeController gestureHandler;
    public GuideViewModel viewModel;

    /**
     * All overlay timing runs through this main-looper handler, so delayed messages can be
     * cancelled with removeMessages or checked with hasMessages before they fire. The callback
     * returns true for every message, including codes it does not know.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        /**
         * Handler for updating various overlays on this view.
         */
        @Override
        public boolean handleMessage(final Message message) {
            switch (message.what) {
                // overlayMode only becomes INFO through showOverlayInfo, which inflates the info
                // stub first, so infoOverlay is set whenever this branch hides it. In any other
                // mode the overlay stays visible under the spinner.
                case MSG_SHOW_PROGRESS:
                    progressContainer.setVisibility(View.VISIBLE);
                    if (overlayMode == OverlayMode.INFO) {
                        infoOverlay.setVisibility(View.GONE);
                    }
                    break;

                case MSG_HIDE_INFOBAR:
                    hideInfoOverlay();
                    break;

                // While this message is still queued, the Opening event leaves the error title
                // alone and lets this delayed clear remove it.
                case MSG_CLEAR_TEXT:
                    errorTitle.setVisibility(View.GONE);
                    errorTitle.setText("");
                    break;
            }
            return true;
        }
    });

    /**
     * Registered in onStart and removed in onStop. On both session start and session end it
     * updates the cast overlay, reapplies the orientation (left unspecified while casting) and
     * rebuilds the options menu, so the settings item and cast button match the new state.
     */
    public SessionManagerListener<Session> chromecastListener =
            new NoOpCastListener() {
                @Override
                public void onSessionStarted(Session session, String sessionId) {
                    setCastOverlayVisible(true);
                    applyScreenOrientation();
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onSessionEnded(Session session, int error) {
                    setCastOverlayVisible(false);
                    applyScreenOrientation();
                    supportInvalidateOptionsMenu();
                }
            };

    public View infoOverlay;
    public TextView infoText;
    public ProgressBar progressBar;


    /**
     * Shows the text in INFO mode at text size 36 and hides it again after 1000 ms.
     */
    public static void showInfo(VideoActivity activity, String text) {
        activity.showOverlayInfo(text, 1000, 36, OverlayMode.INFO);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        Configuration configuration = newBase.getResources().getConfiguration();
        super.attachBaseContext(LocaleUtils.applyLanguage(newBase, configuration));
    }


    @Override
    public void showBrightnessOverlay(int percentage) {
        String text = getString(StringIds.brightness) + "\n" + percentage + "%";
        runOnUiThread(new ProgressOverlayTask(this, text, percentage));
    }


    @Override
    public void onPlayStarted() {
        mediaController.hideChannels();
    }


    /**
     * Registered on ProgramManager's playCommand in onCreate and removed in onDestroy. The new
     * value itself is ignored; every change simply reloads the channel icon once the service is
     * ready.
     */
    public Observer<PlayCommand> sourceObserver = new Observer<PlayCommand>() {
        @Override
        public void onChanged(@Nullable PlayCommand source) {
            loadChannelIcon(VideoActivity.this);
        }
    };

    /**
     * Registered in ServiceRegistry as the VideoSettingsDialog.SettingsHost, so the settings
     * dialog reads and changes the current session's video options here. Changes are written to
     * the ChannelStore row found by the request's dbUrl, so they are kept for that channel. Scale
     * is a percentage, where 100 means no zoom.
     */
    public final VideoSettingsDialog.SettingsHost controlsListener = new VideoSettingsDialog.SettingsHost() {

        @Override
        public int getScale() {
            PlayCommand source = playbackService.currentSession();
            if (source == null) {
                // With no active session the reported scale is 100, which setScale turns into a
                // factor of 1.0.
                return 100;
            }
            VideoOptions mediaConfig = source.request.videoOptions;
            return mediaConfig.scale;
        }

        @Override
        @Nullable
        public VideoOptions.AspectRatio getAspectRatio() {
            PlayCommand source = playbackService.currentSession();
            if (source == null) {
                return null;
            }
            VideoOptions mediaConfig = source.request.videoOptions;
            return mediaConfig.aspectRatio;
        }

        @Override
        public void setAspectRatio(final VideoOptions.AspectRatio aspectRatio) {
            PlayCommand source = playbackService.currentSession();
            if (source == null) {
                return;
            }
            PlaybackRequest request = source.request;
            VideoOptions mediaConfig = request.videoOptions;

            // Picking the ratio already in use returns early, so the zoom is not reset and nothing
            // is written to the database.
            if (aspectRatio == mediaConfig.aspectRatio) {
                return;
            }

            // Calls this listener's own setScale, which resets the zoom to 100 and stores it
            // before the ratio changes, so a new ratio always starts unzoomed. If the scale is
            // already 100, that call returns early.
            setScale(100);
            mediaConfig.aspectRatio = aspectRatio;
            playbackService.getPlayer().setAspectRatio(aspectRatio);

            ChannelStore channelStore = new ChannelStore(VideoActivity.this);
            // Stores the ratio's code in the aspect_ratio column of the row for this channel's
            // dbUrl.
            channelStore.updateIntColumn(request.dbUrl, "aspect_ratio", aspectRatio.code);
        }

        @Override
        public void setScale(int scale) {
            PlayCommand source = playbackService.currentSession();
            if (source == null) {
                return;
            }
            PlaybackRequest request = source.request;
            VideoOptions mediaConfig = request.videoOptions;

            if (scale == mediaConfig.scale) {
                return;
            }

            mediaConfig.scale = scale;

            // Turns the percentage into a factor with float division: 150 becomes 1.5 and 75
            // becomes 0.75.
            playbackService.getPlayer().setScale(scale / 100f);

            ChannelStore channelStore = new ChannelStore(VideoActivity.this);
            channelStore.updateIntColumn(request.dbUrl, "scale", scale);
        }

        @Override
        @NonNull
        public AppPrefs.ClockMode getClock() {
            return AppPrefs.getInstance(VideoActivity.this).getClockMode();
        }

        @Override
        public void setClock(@NonNull AppPrefs.ClockMode clockMode) {
            // Writes the mode's key under "clock", which is the preference getClockMode reads
            // back. apply() saves it asynchronously.
            AppPrefs.getInstance(VideoActivity.this).prefs.edit()
                    .putString("clock", clockMode.key).apply();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The volume keys are taken over only when the player reports canSeek. Both
                // key-down and key-up are consumed so the system does not also change the volume,
                // but only key-down changes it. Otherwise the key falls through to the system,
                // which controls the music stream set in onCreate.
                if (playbackService != null && playbackService.getPlayer().canSeek()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        playbackService.getPlayer().increaseVolume();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (playbackService != null && playbackService.getPlayer().canSeek()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        playbackService.getPlayer().decreaseVolume();
                    }
                    return true;
                }
                break;
        }

        boolean keyHandled;

        final MediaControllerView controllerView = mediaController._controllerView;

        int action = event.getAction();
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                // BACK acts only on key-up but is consumed in both directions. In order: clear a
                // guide selection; otherwise close the channel list if it is open; otherwise, if
                // the controller is enabled, either navigate up or first try to hide the
                // controller; with the controller disabled, navigate up.
                if (action == KeyEvent.ACTION_UP) {
                    if (!mediaController.clearTvgSelection(true)) {
                        if (!mediaController._channelsFragment.isHidden()) {
                            mediaController.hideChannels();
                        } else if (controllerView.isEnabled()) {
                            View view = mediaController.getView();
                            // && binds tighter than ||, so in touch mode the code navigates up at
                            // once. Outside touch mode it first tries to hide the controller, and
                            // navigates up only when hideControllerUnlessCasting returns false.
                            if (view != null && view.isInTouchMode() || !mediaController.hideControllerUnlessCasting()) {
                                mediaController.navigateUp();
                            }
                        } else {
                            mediaController.navigateUp();
                        }
                    }
                }
                keyHandled = true;
                break;
            }

            default:
                // Every key except BACK is handled on key-down only, and its key-up goes to super.
                if (action != KeyEvent.ACTION_DOWN) {
                    keyHandled = false;
                    break;
                }

                FragmentActivity activity = mediaController.getActivity();
                if (activity == null) {
                    keyHandled = false;
                    break;
                }

                // A digit opens the channel-number dialog, seeded with the digit pressed.
                // maxDigits is floor(log10(itemCount)) + 1: 9 channels give 1 digit, 10 give 2,
                // and 250 give 3.
                if (keyCode >= KeyEvent.KEYCODE_0 &&
                        keyCode <= KeyEvent.KEYCODE_9) {
                    // The fragment's activity is cast to PlayerHost. Here that is this activity,
                    // so getDialogHelper returns fragmentNavigator.
                    PlayerHost playerActivity = (PlayerHost) activity;
                    final DialogHelper fragmentNavigator = playerActivity.getDialogHelper();

                    int itemCount = mediaController.getChannelsAdapter().getItemCount();
                    ChannelNumberDialog channelNumberDialog = new ChannelNumberDialog();
                    Bundle args = new Bundle();
                    args.putInt("keyCode", keyCode);
                    args.putInt("maxDigits", (int) (Math.log10(itemCount) + 1));
                    channelNumberDialog.setArguments(args);
                    fragmentNavigator.show(channelNumberDialog);
                    keyHandled = true;
                    break;
                }

                boolean navigationHandled;
                // A labeled block that decides navigationHandled by breaking out early. If the key
                // is not consumed here, it goes on to the media-key switch below.
                navigation:
                {
                    // Keys missing from MediaControllerFragment.KEY_NAMES skip navigation handling
                    // entirely.
                    if (MediaControllerFragment.KEY_NAMES.get(keyCode) == null) {
                        navigationHandled = false;
                        break navigation;
                    }
                    // The programme guide is found by its "tvg" tag. While it is shown, only the
                    // left key on the day list and the channel up/down keys are handled here;
                    // every other key is left for the guide's own focused views.
                    ScheduleFragment tvg = ((ScheduleFragment) mediaController.getChildFragmentManager()
                            .findFragmentByTag("tvg"));
                    if (tvg != null) {
                        // A left keypress on the focused day buttons moves the focus back to the programs.
                        ViewGroup daysContainer = tvg.daysList;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && daysContainer != null && daysContainer.hasFocus()) {
                            tvg.programsList.requestFocus();
                            navigationHandled = true;
                            break navigation;
                        }

                        // Only channel up/channel down pass the guide.
                        if (keyCode != KeyEvent.KEYCODE_CHANNEL_DOWN && keyCode != KeyEvent.KEYCODE_CHANNEL_UP) {
                            navigationHandled = false;
                            break navigation;
                        }
                    }

                    // While the channel list is open, DPAD_RIGHT opens the more button of a row
                    // and any other navigation key only shows the controller. The row is the
                    // focused child, or else the selected position, or else getNextIndex; a result
                    // of -1 means the key is not handled.
                    if (!mediaController._channelsFragment.isHidden()) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            ChannelListAdapter channelsAdapter = mediaController.getChannelsAdapter();
                            View focusedChild = channelsAdapter.recyclerView.getFocusedChild();
                            if (focusedChild == null) {
                                int position = channelsAdapter.selectedPosition;
                                if (position == RecyclerView.NO_POSITION) {
                                    position = channelsAdapter.getNextIndex();
                                }
                                if (position == -1) {
                                    navigationHandled = false;
                                    break navigation;
                                }

                                LinearLayoutManager layoutManager = (LinearLayoutManager)
                                        channelsAdapter.recyclerView.getLayoutManager();
                                // findViewByPosition returns null for a row that is not laid out,
                                // for example one scrolled off screen. In that case the key is not
                                // handled.
                                focusedChild = layoutManager.findViewByPosition(position);
                                if (focusedChild == null) {
                                    navigationHandled = false;
                                    break navigation;
                                }
                            }
                            ChannelListAdapter.ChannelListViewHolder holder =
                                    (ChannelListAdapter.ChannelListViewHolder) focusedChild.getTag();
                            navigationHandled = holder != null && holder.moreButton.isShown()
                                    && holder.moreButton.performClick();
                        } else {
                            navigationHandled = mediaController.showControllerWithTimeout();
                        }
                    } else
                        // Change channels if no overlapping UI elements are displayed.
                        if (!controllerView.isOverlayVisible()) {
                            // The stored setting is matched to a ChannelSwitchKey by its key
                            // string, with DOWN_UP as the default when nothing is stored.
                            // toDirection then turns the key code into forward, backward, or null
                            // for a key that scheme does not use.
                            AppPrefs prefs = AppPrefs.getInstance(mediaController.getContext());
                            String value = prefs.prefs.getString("dpad_switch_channels",
                                    AppPrefs.ChannelSwitchKey.DOWN_UP.key);
                            AppPrefs.ChannelSwitchKey key = null;
                            for (AppPrefs.ChannelSwitchKey k : AppPrefs.ChannelSwitchKey.values()) {
                                if (k.key.equals(value)) {
                                    key = k;
                                    break;
                                }
                            }

                            Boolean forward;
                            // forward=true opens the next channel and false the previous one.
                            // null, or the DISABLED scheme, only shows the controller for a while.
                            if (key != AppPrefs.ChannelSwitchKey.DISABLED && (forward = key.toDirection(keyCode)) != null) {
                                if (forward) {
                                    mediaController._channelsFragment.channelsFragment.openNext();
                                } else {
                                    mediaController._channelsFragment.channelsFragment.openPrevious();
                                }
                                // Shows the app bar after every channel switch, so the newly
                                // opened channel is visible on screen.
                                mediaController.showAppBar();
                                navigationHandled = true;
                            } else {
                                navigationHandled = mediaController.showControllerWithTimeout();
                            }
                        } else {
                            navigationHandled = mediaController.showControllerWithTimeout();
                        }
                }

                if (navigationHandled) {
                    keyHandled = true;
                    break;
                }

                // Only the first key-down counts as a press, so holding play/pause does not toggle
                // playback over and over on key repeats.
                boolean initialPress = event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        keyHandled = mediaController.showControllerWithTimeout();
                        break;

                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (initialPress) {
                            // The toggle keys pass null, pause and stop pass true, and play passes
                            // false. All of them are consumed even on repeats that do nothing.
                            controllerView.setPaused(null);
                        }
                        keyHandled = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (initialPress) {
                            controllerView.setPaused(true);
                        }
                        keyHandled = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (initialPress) {
                            controllerView.setPaused(false);
                        }
                        keyHandled = true;
                        break;

                    case KeyEvent.KEYCODE_LAST_CHANNEL:
                        // Jumps to the stored previous channel number only when the current
                        // playlist id matches the stored previous_playlist_id. Both values are
                        // saved by playSource and onStop. When the ids differ, the key is not
                        // consumed.
                        AppPrefs prefs = AppPrefs.getInstance(mediaController.getContext());
                        if (((PlayerHost) mediaController.getActivity()).getCurrentSourceId() ==
                                prefs.prefs.getLong("previous_playlist_id", -1L)) {
                            if (initialPress) {
                                int previousChannelNumber = prefs.prefs.getInt("previous_channel_number", 0);
                                mediaController._channelsFragment.channelsFragment.openByNumber(
                                        previousChannelNumber);
                                mediaController.showControllerWithTimeout();
                            }
                            keyHandled = true;
                        } else {
                            keyHandled = false;
                        }
                        break;

                    // Unlike the playback keys, next and previous act on every key-down, including
                    // repeats, so holding the key keeps switching channels.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mediaController._channelsFragment.channelsFragment.openNext();
                        mediaController.showAppBar();
                        keyHandled = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mediaController._channelsFragment.channelsFragment.openPrevious();
                        mediaController.showAppBar();
                        keyHandled = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_REWIND: {
                        // seekOffset is shifted by seekSteps.lastStep only around this one seekTo
                        // call and is reset to 0 right after. Both seek keys return false
                        // afterwards, so the event still reaches super.
                        PlaybackService service = PlaybackServiceHolder.getService();
                        if (service != null) {
                            PlaybackController player = service.getPlayer();
                            player.seekOffset -= player.seekSteps.lastStep;
                            player.seekTo(player.getPosition(), System.currentTimeMillis());
                            player.seekOffset = 0;
                        }
                        keyHandled = false;
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        PlaybackService service = PlaybackServiceHolder.getService();
                        if (service != null) {
                            PlaybackController player = service.getPlayer();
                            player.seekOffset += player.seekSteps.lastStep;
                            player.seekTo(player.getPosition(), System.currentTimeMillis());
                            player.seekOffset = 0;
                        }
                        keyHandled = false;
                        break;
                    }

                    default:
                        keyHandled = false;
                        break;
                }
                break;
        }

        if (keyHandled) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MediaControllerFragment fragment = mediaController;
        if (fragment._channelsFragment.isHidden() && fragment._viewModel.guideState.getValue() == null) {
            boolean handled;
            gesture:
            {
                // Gestures are switched off while the brightness controller reports automatic
                // brightness.
                if (gestureHandler.isBrightnessAuto()) {
                    handled = false;
                    break gesture;
                }
                float deltaX;
                // touchX and touchY are -1 when no pointer is being tracked. Then deltaX is 0,
                // deltaY stays 0, and 0/0 gives NaN, so the vertical-swipe test below fails and
                // nothing happens.
                if (gestureHandler.touchX != -1.0F && gestureHandler.touchY != -1.0F) {
                    deltaX = ev.getRawX() - gestureHandler.touchX;
                } else {
                    deltaX = 0.0F;
                }
                float deltaY = 0.0F;
                if (deltaX != 0.0F) {
                    deltaY = ev.getRawY() - gestureHandler.touchY;
                }
                switch (ev.getAction()) {
                    // Key-down records the start point and resets the mode to NONE, so this event
                    // is not consumed and child views still see the press.
                    case MotionEvent.ACTION_DOWN:
                        gestureHandler.touchY = ev.getRawY();
                        gestureHandler.mode = GestureMode.NONE;
                        gestureHandler.touchX = ev.getRawX();
                        break;

                    // A swipe refused by the player (IGNORE) is reset here, while VOLUME or
                    // BRIGHTNESS stays set. In that case this key-up is consumed, so a finished
                    // swipe does not also register as a click.
                    case MotionEvent.ACTION_UP:
                        if (gestureHandler.mode == GestureMode.IGNORE) {
                            gestureHandler.mode = GestureMode.NONE;
                        }
                        gestureHandler.touchX = -1.0F;
                        gestureHandler.touchY = -1.0F;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Once a volume change has been refused during this swipe, later moves in
                        // the same swipe are ignored.
                        if (gestureHandler.mode == GestureMode.IGNORE) {
                            handled = false;
                            break gesture;
                        }
                        // Only mostly vertical swipes are handled.
                        if (Math.abs(deltaY / deltaX) > 2.0F) {
                            // Moves shorter than 5% of the short side are ignored, for example
                            // less than 54 px on a 1080 px side. The reference point is not moved
                            // on these, so small moves add up until they pass the threshold.
                            if (Math.abs(deltaY / gestureHandler.screenSize.shortSide) < 0.05) {
                                handled = false;
                                break gesture;
                            }
                            // Moves the reference point to the current position, so each handled
                            // move applies only the change since the last one.
                            gestureHandler.touchY = ev.getRawY();
                            gestureHandler.touchX = ev.getRawX();
                            DisplayMetrics metrics = gestureHandler.screenSize.metrics;
                            // Splits the width into sevenths: beyond 4/7 is the right zone and
                            // before 3/7 is the left zone. At 1920 px that means right is above
                            // about 1097 px and left below about 823 px; the middle band does
                            // nothing.
                            boolean rightSide = Float.compare(gestureHandler.touchX * 7.0F, metrics.widthPixels * 4) > 0;
                            boolean leftSide = !rightSide
                                    && Float.compare(gestureHandler.touchX * 7.0F, metrics.widthPixels * 3) < 0;
                            if (leftSide || rightSide) {
                                // Normally the right zone controls volume and the left zone
                                // brightness. swapSides, which onCreate sets for right-to-left
                                // locales when the focus fix is supported, reverses them.
                                if (rightSide ^ gestureHandler.swapSides) {
                                    GestureMode mode = gestureHandler.mode;
                                    // The mode check locks a swipe to whichever control it started
                                    // with, so a volume swipe cannot turn into a brightness swipe.
                                    // The volume_gesture preference can also switch this control
                                    // off.
                                    if ((mode == GestureMode.NONE || mode == GestureMode.VOLUME)
                                            && AppPrefs.getInstance(gestureHandler.activity).prefs
                                            .getBoolean("volume_gesture", true)) {
                                        // Moving up gives a negative deltaY and so a positive
                                        // delta, scaled by screen height: 108 px up on a 1080 px
                                        // tall screen is +0.1.
                                        float delta = -deltaY / metrics.heightPixels;
                                        // The mode is set to IGNORE first and becomes VOLUME only
                                        // if setVolume returns true. A refused change therefore
                                        // mutes the rest of this swipe.
                                        gestureHandler.mode = GestureMode.IGNORE;
                                        PlaybackService service = PlaybackServiceHolder.getService();
                                        if (service != null && service.getPlayer().setVolume(delta)) {
                                            gestureHandler.mode = GestureMode.VOLUME;
                                        }
                                    }
                                } else {
                                    GestureMode mode = gestureHandler.mode;
                                    if ((mode == GestureMode.NONE || mode == GestureMode.BRIGHTNESS)
                                            && AppPrefs.getInstance(gestureHandler.activity).prefs
                                            .getBoolean("brightness_gesture", true)) {
                                        // Scaled by the short side and kept between 0.01 and 1.
                                        // For example 0.50 plus 54/1080 gives 0.55, which shows
                                        // 55%.
                                        float delta = -deltaY / gestureHandler.screenSize.shortSide;
                                        float brightness = Math.min(Math.max(gestureHandler.getBrightness() + delta, 0.01F), 1.0F);
                                        gestureHandler.setBrightness(brightness);
                                        gestureHandler.playerView.getControllerCallbacks()
                                                .showBrightnessOverlay(Math.round(brightness * 100.0F));
                                        gestureHandler.mode = GestureMode.BRIGHTNESS;
                                    }
                                }
                            }
                        }
                        break;
                }
                // Any mode other than NONE, including an IGNORE just set during this move,
                // consumes the event.
                handled = gestureHandler.mode != GestureMode.NONE;
            }
            if (handled) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public long getCurrentSourceId() {
        long playlistId = -1;
        PlayCommand source = null;
        if (playbackService != null) {
            source = playbackService.currentSession();
        }

        if (source == null) {
            source = initialSource;
        }

        if (source != null) {
            playlistId = source.request.playlistId;
        }
        return playlistId;
    }

    /**
     * Reads chromecastService, so it must run after onCreate has set that field.
     */
    public final void applyScreenOrientation() {
        if (chromecastService.castConnected) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }

        final AppPrefs prefs = AppPrefs.getInstance(this);
        String orientationPref = prefs.prefs.getString("video_screen_orientation",
                AppPrefs.ScreenOrientation.Auto.key);
        AppPrefs.ScreenOrientation current = null;
        for (AppPrefs.ScreenOrientation o : AppPrefs.ScreenOrientation.values()) {
            if (o.key.equals(orientationPref)) {
                current = o;
                break;
            }
        }
        // A stored value that matches no ScreenOrientation key falls back to Landscape.
        if (current == null) {
            current = AppPrefs.ScreenOrientation.Landscape;
        }
        // Landscape is landscape, Auto is sensor. Other constants keep the current requested
        // orientation.
        switch (current) {
            case Landscape:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Auto:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isFinishing()) {
            return;
        }

        if (playbackService != null) {
            playbackService.getPlayer().onSurfaceReady();
        }

        if (gestureHandler != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Long and short sides are stored apart from rotation: 1080×2340 gives long side 2340
            // and short side 1080.
            ScreenSize screenSize = new ScreenSize(metrics, Math.max(metrics.widthPixels, metrics.heightPixels),
                    Math.min(metrics.widthPixels, metrics.heightPixels), newConfig.orientation);
            gestureHandler.screenSize = screenSize;
        }

        MediaControllerFragment fragment = mediaController;
        // Re-apply the channel list width for the new configuration.
        View view = fragment._channelsFragment.getView();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int) fragment.getResources().getDimension(DimenIds.channels_fragment_width);
        view.setLayoutParams(lp);

        // Re-post the guide state so the guide view is rebuilt.
        GuideViewModel viewModel = fragment._viewModel;
        GuideViewModel.GuideInfo guideInfo = viewModel.guideState.getValue();
        if (guideInfo != null) {
            // Observers first get null right away, then the same guide info again once the post
            // runs on the main thread, so the guide view is built again from scratch.
            viewModel.guideState.setValue(null);
            viewModel.guideState.postValue(guideInfo);
        }

        if (infoOverlay != null) {
            infoOverlay.requestLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure Chromecast is initialized as soon as activity is created.
        setContentView(LayoutIds.activity_video_player);
        chromecastService = ChromecastService.getInstance(this);

        overlayTitle = findViewById(ResourceIds.overlay_title);
        errorTitle = findViewById(ResourceIds.error_title);

        overlayBackgroundImage = findViewById(ResourceIds.overlay_background_image);
        overlayBackground = findViewById(ResourceIds.overlay_background);

        container = findViewById(ResourceIds.container);
        // Does nothing while the fragment's view model reports isLoaded. Otherwise each tap closes
        // an open channel list, or shows the controller when no overlay is visible, or else hides
        // the controller.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerFragment fragment = mediaController;
                if (!fragment._viewModel.isLoaded()) {
                    if (!fragment._channelsFragment.isHidden()) {
                        fragment.hideChannels();
                    } else if (!fragment._controllerView.isOverlayVisible()) {
                        fragment.showControllerWithTimeout();
                    } else {
                        fragment.hideControllerUnlessCasting();
                    }
                }
            }
        });

        mediaController = (MediaControllerFragment)
                getSupportFragmentManager().findFragmentById(ResourceIds.player_ui_container);

        subtitlesSurface = findViewById(ResourceIds.subtitles_surface);
        // setZOrderMediaOverlay places the subtitles surface above the video surfaces, and the
        // translucent format lets the video show through wherever no subtitles are drawn.
        subtitlesSurface.setZOrderMediaOverlay(true);
        subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        subtitlesText = findViewById(ResourceIds.subtitles_text);

        progressContainer = findViewById(ResourceIds.progress_container);

        ProgramManager.getInstance().playCommand.observe(sourceObserver);
        // If the service is still attached to another activity, that activity is detached first
        // (the view is set to null and it is reported as destroyed) before this one attaches. The
        // controller buttons are then wired to this activity, and the spinner is scheduled to
        // appear after 500 ms.
        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(final PlaybackService service) {
                VideoActivity activity = VideoActivity.this;
                playbackService = service;

                // Detach the activity previously attached to the service.
                PlaybackService.ActivityCallbacks callbacks = service.activityCallbacks;
                if (service.activity != null) {
                    service.getPlayer().attachView(null);
                    callbacks.onActivityDestroyed(service.activity);
                }
                service.activity = activity;
                service.getPlayer().attachView(activity);
                playbackService.addListener(VideoActivity.this);

                final MediaControllerView controllerView = mediaController._controllerView;
                controllerView.aspectRatioButton.setOnClickListener(new AspectRatioClickListener(activity));
                controllerView.audioTrackListener = new AudioTrackMenuListener(activity);
                controllerView.codecListener = new CodecToggleListener(activity);
                controllerView.subtitlesListener = new SubtitleTrackMenuListener(activity);
                controllerView.channelsButton.setOnClickListener(new ShowChannelsClickListener(activity));
                controllerView.favoriteListener = new VideoActivityHolder(activity);
                setProgressVisible(true, 500);
            }
        });
        // Runs the same intent parsing used for later intents on the launch intent, so
        // initialSource is set before onStart.
        onNewIntent(getIntent());

        viewModel = ViewModelProviders.of(this).get(GuideViewModel.class);

        // Sets the volume controls to the media stream while this activity running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyScreenOrientation();

        // Volume and brightness sides are swapped only when ActionBarFocusFixer.SUPPORTS_FOCUS_FIX
        // is true and the default locale is laid out right to left.
        boolean swapLeftRight = ActionBarFocusFixer.SUPPORTS_FOCUS_FIX &&
                TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                        ViewCompat.LAYOUT_DIRECTION_RTL;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Stored as long side and short side whatever the rotation, so the gesture thresholds
        // scale the same way in both orientations.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        ScreenSize screenSize = new ScreenSize(metrics, width, height, getResources().getConfiguration().orientation);
        gestureHandler = new BrightnessVolumeController(this, this, screenSize, swapLeftRight);
        // Both registrations are undone in onDestroy.
        ServiceRegistry.register(VideoSettingsDialog.SettingsHost.class, controlsListener);
        ServiceRegistry.register(VideoSettingsDialog.ScreenController.class, gestureHandler);

        // Restore brightness setting, if required.
        AppPrefs prefs = AppPrefs.getInstance(this);
        // -1 means no brightness has been saved, so the window keeps its current brightness.
        // Float.compare is used for the check.
        float brightness = prefs.prefs.getFloat("video_player_brightness", -1.0F);
        if (Float.compare(brightness, -1.0F) != 0) {
            Utils.setScreenBrightness(this, brightness);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MediaControllerView controllerView = mediaController._controllerView;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuIds.chromecast_menu, menu);
        controllerView.menu = menu;
        MediaControllerView.CodecState pendingCodec = controllerView.codecState;
        if (pendingCodec != null) {
            pendingCodec.active = false;
            controllerView.setCodec(pendingCodec.codec);
        }
        menuInflater.inflate(MenuIds.video_player_menu, menu);
        controllerView.favoriteItem = menu.findItem(ResourceIds.menu_favorite);
        controllerView.updateFavoriteIcon();
        (controllerView.alternativesItem = menu.findItem(ResourceIds.menu_audio_track))
                .setVisible(controllerView.hasAlternatives);
        controllerView.subtitlesItem = menu.findItem(ResourceIds.menu_subtitles);
        Context context = controllerView.getContext();
        if (ChromecastService.getInstance(context).castAvailable
                && AppPrefs.getInstance(context).prefs.getBoolean("chromecast_enabled", true)) {
            Activity activity = (Activity) context;
            CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, ResourceIds.menu_chromecast);
        }
        MenuItem settingsItem = menu.findItem(ResourceIds.menu_settings);
        if (settingsItem != null) {
            settingsItem.setVisible(!ChromecastService.getInstance(this).castConnected);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        mediaController.hideChannels();

        ObservableValue sourceValue = ProgramManager.getInstance().playCommand;
        sourceValue.observers.remove(sourceObserver);

        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.removeListener(VideoActivity.this);
                playbackService.activityCallbacks.onActivityDestroyed(VideoActivity.this);
            }
        });
        ServiceRegistry.unregister(controlsListener);
        ServiceRegistry.unregister(gestureHandler);

        super.onDestroy();
    }

    // Mouse Scroll support.
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = false;

        if (!gestureHandler.isBrightnessAuto()) {
            if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_SCROLL:
                        PlaybackService playbackService = PlaybackServiceHolder.getService();
                        if (playbackService != null) {
                            PlaybackController player = playbackService.getPlayer();
                            float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                            // A negative vertical scroll turns the volume down; zero or positive
                            // turns it up.
                            if (axisValue < 0.0f) {
                                player.decreaseVolume();
                            } else {
                                player.increaseVolume();
                            }
                        }
                        handled = true;
                }
            }
        }

        return handled || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == ResourceIds.menu_settings) {
            fragmentNavigator.show(new VideoSettingsDialog());
            return true;
        }

        MediaControllerView controllerView = mediaController._controllerView;

        VideoOptions.Codec codec = null;
        int id = item.getItemId();
        if (controllerView.codecListener != null) {
            if (id == ResourceIds.menu_codec_hardware) {
                codec = VideoOptions.Codec.HARDWARE;
                ((CodecToggleListener) controllerView.codecListener).onCodecChanged(codec);
            } else if (id == ResourceIds.menu_codec_hardware_plus) {
                codec = VideoOptions.Codec.HARDWARE_PLUS;
                ((CodecToggleListener) controllerView.codecListener).onCodecChanged(codec);
            } else if (id == ResourceIds.menu_codec_software) {
                codec = VideoOptions.Codec.SOFTWARE;
                ((CodecToggleListener) controllerView.codecListener).onCodecChanged(codec);
            }
        }

        if (id == ResourceIds.menu_subtitles && controllerView.subtitlesListener != null) {
            controllerView.subtitlesListener.onMenuItemClick(item);
            return true;
        }

        if (id == ResourceIds.menu_audio_track && controllerView.audioTrackListener != null) {
            controllerView.audioTrackListener.onMenuItemClick(item);
            controllerView.updateAlternatives(false);
            return true;
        }

        if (id == ResourceIds.menu_favorite) {
            // The new favorite value is the opposite of the item's current checked state. It
            // updates the icon and is then saved for the current channel, or for initialSource
            // when there is no session.
            boolean favorite = !item.isChecked();
            controllerView.favorite = favorite;
            controllerView.updateFavoriteIcon();

            // Store the favorite flag of the current channel.
            VideoActivityHolder favoriteListener = (VideoActivityHolder) controllerView.favoriteListener;
            VideoActivity activity = favoriteListener.activity;
            PlaybackService service = activity.playbackService;
            PlayCommand source;
            if (service == null || (source = service.currentSession()) == null) {
                source = activity.initialSource;
            }
            if (source != null) {
                PlaybackRequest request = source.request;
                ChannelStore channelStore = new ChannelStore(favoriteListener.activity);
                // The write is posted to ChannelStore.backgroundHandler rather than done inside
                // the menu callback.
                ChannelStore.backgroundHandler.post(new SaveChannelTask(channelStore, request.title, request.dbUrl, favorite));
            }
        } else if (id == android.R.id.home) {
            if (controllerView.homeListener != null) {
                controllerView.homeListener.onClick(controllerView);
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        // We had left foreground state (user switches to background) while player activity is
        // running.
        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                PlaybackService.ActivityCallbacks callbacks = playbackService.activityCallbacks;
                callbacks.onActivityEvent(VideoActivity.this, PlayerMessage.ACTIVITY_PAUSE,
                        new ActivityPauseTask(callbacks));
            }
        });
        fragmentNavigator.shown = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // We become to foreground while player activity is running.
        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.released = false;
                PlaybackService.ActivityCallbacks callbacks = playbackService.activityCallbacks;
                callbacks.onActivityEvent(VideoActivity.this, PlayerMessage.ACTIVITY_RESUME,
                        new ActivityResumeTask(callbacks));
            }
        });

        fragmentNavigator.shown = true;
        // Run the dialog action postponed while the activity was paused.
        Runnable pendingAction = fragmentNavigator.pendingShow;
        if (pendingAction != null) {
            pendingAction.run();
            fragmentNavigator.pendingShow = null;
        }
        super.onResume();
    }

    /**
     * Plays the given source.
     */
    public static void playSource(VideoActivity playerActivity, PlayCommand source) {
        Uri uri = source.uri;
        AppPrefs prefs = AppPrefs.getInstance(playerActivity);
        prefs.setLastChannel(source.request);

        // Remember the currently playing channel as the previous one.
        PlayCommand currentSource = playerActivity.playbackService.currentSession();

        if (currentSource != null) {
            PlaybackRequest currentRequest = currentSource.request;
            if (currentRequest != null) {
                prefs.setPreviousChannel(currentRequest.number, currentRequest.playlistId);
            }
        }

        if (YoutubeLauncher.youtubeHosts.contains(uri.getHost())) {
            if (!YoutubeLauncher.launchYoutube(playerActivity, source)) {
                playerActivity.setProgressVisible(false, 0);
                playerActivity.runOnUiThread(new ArchiveErrorRunnable(playerActivity));
            }
        } else if (!AceStreamLauncher.tryPlay(playerActivity, source)) {
            playerActivity.hideInfoOverlay();
            playerActivity.mediaController.scheduleChannelsHide();
            playerActivity.playbackService.ensurePlayer(source, true);
            return;
        }
        playerActivity.mediaController.scheduleChannelsHide();
    }

    @Override
    public boolean onNumberEntered(int number) {
        boolean selected = mediaController._channelsFragment.channelsFragment.openByNumber(number);
        mediaController.showAppBar();

        return selected;
    }

    public static void loadChannelIcon(VideoActivity activity) {
        PlaybackServiceHolder.whenServiceReady(activity, new ChannelIconConsumer(activity));
    }

    @Override
    public void showSchedule(long channelId, int channelNumber, String title) {
        long playlistId = getCurrentSourceId();
        GuideViewModel.GuideInfo guideInfo = new GuideViewModel.GuideInfo();
        guideInfo.playlistId = playlistId;
        guideInfo.channelId = channelId;
        guideInfo.channelNumber = channelNumber;
        guideInfo.title = title;
        viewModel.guideState.setValue(guideInfo);
    }

    @Override
    public void onEvent(PlayerEvent event) {
        switch (event) {
            case Opening:
                setProgressVisible(true, 0);
                // If a clear-text message is queued, the error title is left for that message to
                // clear.
                if (!handler.hasMessages(MSG_CLEAR_TEXT)) {
                    errorTitle.setVisibility(View.GONE);
                    errorTitle.setText("");
                }
                setCastOverlayVisible(chromecastService.castConnected);
                break;

            case Paused:
                this.setProgressVisible(false, 0);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaController.showControllerIfHidden(0L);
                    }
                });
                break;
            case Error:
                this.setProgressVisible(false, 0);
                this.runOnUiThread(new ArchiveErrorRunnable(this));
                setProgressVisible(false, 0);
                break;
            case ChromecastSessionEnd:
                hideInfoOverlay();
                mediaController.showControllerWithTimeout();
                break;
            case ChromecastSessionStart:
            case SeekStart:
            case SeekEnd:
                mediaController.showControllerWithTimeout();
                break;
            case Stopped:
            case VisualPlaying:
                setProgressVisible(false, 0);
                break;
            case Buffering:
                setProgressVisible(true, 500);
                break;
        }
    }

    @Override
    public void updateProgress(long time) {
        MediaControllerView controllerView = mediaController._controllerView;
        controllerView.post(new ControllerUpdateRunnable(controllerView, time));
    }

    @Override
    public void toggleParentalControl(List<Integer> numbers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChannelListAdapter channelsAdapter =
                        (ChannelListAdapter) mediaController._channelsFragment.channelsFragment.adapter;
                channelsAdapter.toggleParentalControl(numbers);
            }
        });
    }

    // Shows the casting overlay while a Chromecast session is active.
    @Override
    public void setCastOverlayVisible(boolean visible) {
        if (visible) {
            String deviceName = chromecastService.getDeviceName();
            overlayTitle.setText(String.format(
                    getString(StringIds.cast_translation_in_progress),
                    deviceName != null ? deviceName.replace(' ', '\u202F') : "Unknown\u202FDevice"));

            PlaybackServiceHolder.whenServiceReady(this, new ChannelIconConsumer(this));
            overlayTitle.setVisibility(View.VISIBLE);
            overlayBackground.setVisibility(View.VISIBLE);
        } else {
            // Hiding also drops the background image, so the next session loads its channel icon
            // again.
            overlayBackgroundImage.setImageDrawable(null);
            overlayBackground.setVisibility(View.GONE);
            overlayTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeChannelIcon(String text) {

    }

    @Override
    public VideoPlayerView.ControllerCallbacks getControllerCallbacks() {
        return this;
    }

    @Override
    public void onLogoLoaded(String text) {

    }

    @Override
    public boolean canChangeChannelIcon() {
        return false;
    }

    @Override
    public boolean hasChannelContextMenu() {
        return false;
    }

    @Override
    public SurfaceView getSubtitlesSurface() {
        if (subtitlesSurface.getVisibility() != View.GONE) {
            return subtitlesSurface;
        }
        return null;
    }

    @Override
    public TextView getSubtitlesTextView() {
        return subtitlesText;
    }

    @Override
    public void play(final PlayCommand request) {
        if (ProgramManager.getInstance().canReuse(request)) {
            mediaController.scheduleChannelsHide();
            return;
        }

        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService service) {
                service.pendingResume = null;
                playSource(VideoActivity.this, request);
            }
        });
    }

    /**
     * The info stub is inflated on the first call, which is detected by infoText still being null.
     * In INFO mode, while the spinner is visible, the overlay is not shown yet;
     * setProgressVisible(false) shows it later because overlayMode is already set. Any queued hide
     * is cancelled, and a timeout of 0 or less leaves the overlay up until something hides it.
     */
    public void showOverlayInfo(String info, int timeoutInMs, int textSize, OverlayMode mode) {
        if (this.infoText == null) {
            ((ViewStubCompat) findViewById(ResourceIds.player_info_stub)).inflate();
            infoText = findViewById(ResourceIds.player_overlay_textinfo);
            infoOverlay = findViewById(ResourceIds.player_overlay_info);
            progressBar = findViewById(ResourceIds.progress);
        }

        if (progressContainer.getVisibility() != View.VISIBLE || mode != OverlayMode.INFO) {
            infoOverlay.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);

        infoText.setTextSize(textSize);
        infoText.setText(info);

        overlayMode = mode;
        handler.removeMessages(MSG_HIDE_INFOBAR);
        if (timeoutInMs > 0)
            handler.sendEmptyMessageDelayed(MSG_HIDE_INFOBAR, timeoutInMs);
    }

    @Override
    public void showVolumeOverlay(int volume) {
        String text = getString(StringIds.volume) + "\n" + volume + "%";
        runOnUiThread(new ProgressOverlayTask(this, text, volume));
    }

    /**
     * Can be called from any thread.
     */
    @Override
    public int addVideoSurface(final SurfaceHolder.Callback callback, final Consumer<SurfaceView> readyCallback) {
        final SurfaceView surface = new SurfaceView(this);
        final SurfaceReadyCallback adapter = new SurfaceReadyCallback(readyCallback, surface);
        surface.getHolder().addCallback(adapter);
        if (callback != null) {
            surface.getHolder().addCallback(callback);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        surface.setFocusable(false);
        surface.setLayoutParams(params);
        surface.getHolder().setKeepScreenOn(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Added as the first child of the container, so it sits behind the container's
                // other children. The swap then removes the previous surface.
                container.addView(surface, 0);
                swapSurfaces(videoSurface, surfaceCallback, callback, surface, adapter);
            }
        });
        // The hashCode works as the surface id. removeVideoSurface acts only while that surface is
        // still the current one, so an old id does nothing.
        return surface.hashCode();
    }

    @Override
    public DialogHelper getFragmentNavigator() {
        return fragmentNavigator;
    }

    @Override
    public DialogHelper getDialogHelper() {
        return fragmentNavigator;
    }

    @Override
    public void removeVideoSurface(int id, SurfaceHolder.Callback callback) {
        SurfaceView observedVideoSurface = this.videoSurface;
        if (observedVideoSurface != null && observedVideoSurface.hashCode() == id) {
            swapSurfaces(observedVideoSurface, this.surfaceCallback, callback, null, null);
        }
    }


    /**
     * Can be called from any thread.
     */
    public final void swapSurfaces(final SurfaceView oldSurface, final VideoActivity.SurfaceReadyCallback oldCallback,
                                   final SurfaceHolder.Callback newCallback, final SurfaceView newSurface, final SurfaceReadyCallback newAdapter) {
        if (oldSurface != null) {
            SurfaceHolder surfaceHolder = oldSurface.getHolder();
            // The new callback is removed from the old holder as well, so a callback passed for
            // several surfaces stops getting events from the old one.
            surfaceHolder.removeCallback(newCallback);
            surfaceHolder.removeCallback(oldCallback);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.removeView(oldSurface);
                    videoSurface = newSurface;
                    surfaceCallback = newAdapter;
                }
            });
        } else {
            this.videoSurface = newSurface;
            this.surfaceCallback = newAdapter;
        }

    }

    @Override
    public void setCodec(final VideoOptions.Codec codec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaController._controllerView.setCodec(codec);
            }
        });
    }

    // Shows the progress indicator after the given delay, or hides it.
    public final void setProgressVisible(boolean visible, int timeout) {
        // A visible request with a positive timeout restarts the delay. A timeout of 0 keeps any
        // message already queued, so after Buffering queues 500 ms, an Opening in between does not
        // show the spinner sooner. Hiding cancels the queued message and, on the UI thread, shows
        // the info overlay again when a mode is set.
        if (visible) {
            if (timeout > 0) {
                handler.removeMessages(MSG_SHOW_PROGRESS);
            }
            if (!handler.hasMessages(MSG_SHOW_PROGRESS)) {
                handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, timeout);
            }
        } else {
            handler.removeMessages(MSG_SHOW_PROGRESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressContainer.setVisibility(View.GONE);
                    if (overlayMode != OverlayMode.NONE) {
                        infoOverlay.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    // Hide superimposed infobar UI.
    public final void hideInfoOverlay() {
        // Does nothing before the info stub is inflated. The mode is reset only when the overlay
        // is actually visible, and it then fades out.
        if (infoOverlay == null) {
            return;
        }
        if (infoOverlay.getVisibility() == View.VISIBLE) {
            overlayMode = OverlayMode.NONE;
            infoOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            infoOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        // Remember the requested source; it is played in onStart().
        this.initialSource = PlayCommands.extractUserAgent(PlayCommand.fromIntent(intent, this));

        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService service) {
                playbackService = service;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService service) {
                playbackService = service;
                PlaybackService.ActivityCallbacks callbacks = service.activityCallbacks;
                callbacks.onActivityEvent(VideoActivity.this, PlayerMessage.ACTIVITY_START,
                        new ActivityStartTask(callbacks));

                final PlayCommand request = initialSource;
                if (request != null) {
                    Intent intent = getIntent();
                    // Play command fires only once.
                    if (intent.getBooleanExtra("playOnStart", true)) {
                        intent.putExtra("playOnStart", false);

                        playSource(VideoActivity.this, request);

                        // Shows controller overlay to notify a user about what he has selected.
                        mediaController.showControllerWithTimeout();
                    }
                }
            }
        });

        ChromecastService.getInstance(this).addListener(chromecastListener, true);
    }

    @Override
    public void onStop() {
        // Unregister any chromecast listeners.
        ChromecastService.getInstance(this).removeListener(chromecastListener);

        PlaybackServiceHolder.whenServiceReady(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.player.onActivityStop();

                PlayCommand currentSource = playbackService.currentSession();
                if (currentSource != null) {
                    PlaybackRequest request = currentSource.request;
                    AppPrefs prefs = AppPrefs.getInstance(playbackService);
                    prefs.setPreviousChannel(request.number, request.playlistId);
                }
                PlaybackService.ActivityCallbacks callbacks = playbackService.activityCallbacks;
                callbacks.onActivityEvent(VideoActivity.this, PlayerMessage.ACTIVITY_STOP,
                        new ActivityStopTask(callbacks));
            }
        });

        super.onStop();
    }

    /**
     * Passes the surface to the consumer once it has been created.
     */
    public static class SurfaceReadyCallback implements SurfaceHolder.Callback {
        public final Consumer<SurfaceView> readyConsumer;
        public final SurfaceView surface;

        public SurfaceReadyCallback(Consumer<SurfaceView> readyConsumer, SurfaceView surface) {
            this.readyConsumer = readyConsumer;
            this.surface = surface;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            readyConsumer.accept(surface);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * INFO is the only mode that the spinner hides. Any mode other than NONE is shown again when
     * the spinner is hidden.
     */
    public enum OverlayMode {NONE, INFO, VERTICAL_BAR}

}
