/*
 * Runs the on-screen playback controls of the video player: a controller overlay, a side channel
 * list, a program-guide panel and a clock. Play commands arrive through onChanged, which selects
 * the channel in the list, applies it, and starts a loader that reads the channel's favorite flag
 * into the overlay. A main-looper handler holds the delayed messages that hide the overlay (code
 * 1) and the channel list (HIDE_CHANNELS). Showing the overlay leaves fullscreen and restarts the
 * hide timer, and hiding it enters fullscreen. The fragment registers with the playback service,
 * shared preferences and the play-command source while it is being set up, and onDestroy removes
 * each of these registrations.
 */
package ru.bellevio.android.iptv.common.player;

import app.core.factory.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ProgramManager;
import app.tv.client.android.core.R;
import app.core.playback.HideBackgroundRunnable;
import app.core.playback.PlaybackServiceHolder;
import app.core.playback.SubtitlesItemTask;
import app.core.playback.ServiceConsumer;
import app.core.playback.SetChannelRunnable;
import app.core.playback.ShowBackgroundRunnable;
import app.player.channels.ChannelListAdapter;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.PlaybackRequest;
import app.core.playback.overlay.ActionBarFocusFixer;
import app.core.playback.overlay.ViewVisibilityAnimator;
import app.core.playback.state.ScheduleFragment;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;
import e.a.a.a.a.l0.state.PlayerState;
import app.core.settings.GuideViewModel;
import app.core.util.AppPrefs;
import app.core.util.MainThread;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;

/**
 * Listens to player events, schedule-panel callbacks, preference changes and play commands, and
 * sends all of them to the overlay and child fragments it owns.
 */
public class MediaControllerFragment extends Fragment implements PlayerListener,
        ScheduleFragment.ScheduleListener, SharedPreferences.OnSharedPreferenceChangeListener,
        Observer<PlayCommand> {

    public static final String TAG = MediaControllerFragment.class.getSimpleName();

    /**
     * Maps the four D-pad key codes and the two channel keys to short names; the map is filled
     * once in the static block below.
     */
    public static final SparseArray<String> KEY_NAMES = new SparseArray<>();

    static {
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_DOWN, "down");
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_UP, "up");
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_LEFT, "left");
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_RIGHT, "right");
        KEY_NAMES.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "channel_down");
        KEY_NAMES.put(KeyEvent.KEYCODE_CHANNEL_UP, "channel_up");
    }

    /**
     * Handler message code that hides the channel list. Code 1 on the same handler is the delayed
     * hide of the controller overlay.
     */
    public static final int HIDE_CHANNELS = 3;

    public boolean _noTelephony;
    public MediaControllerChannelsFragment _channelsFragment;

    public PlayCommand _currentChannel;
    public MediaControllerView _controllerView;
    public View _channelsLayout;
    public GuideViewModel _viewModel;
    public TextView _clockView;

    /**
     * Despite its name, this shows the overlay and restarts the hide timer. It is the controller
     * view's focus-change listener and also runs after a channel-list hide commits.
     */
    public final Runnable _autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            showControllerWithTimeout();
        }
    };

    /**
     * Does nothing and returns false while the channel list is showing or the guide model reports
     * loaded. Otherwise it makes a hidden overlay visible and returns true only if the view was
     * disabled at that moment. A time of 0 shows the overlay without any pending hide; see
     * showController.
     */
    public boolean showControllerIfHidden(long time) {

        if (!_channelsFragment.isHidden() || _viewModel.isLoaded())
            return false;

        boolean noFocus = false;
        if (!_controllerView.isOverlayVisible()) {
            noFocus = !_controllerView.isEnabled();
            _controllerView.setVisibility(true);
        }

        showController(time);

        return noFocus;
    }

    /**
     * Adds or removes the "tvg" schedule panel whenever the guide state changes. A null state
     * removes it, and a non-null state adds a fresh ScheduleFragment.
     */
    public class TvgObserver implements Observer<GuideViewModel.GuideInfo> {

        public final MediaControllerFragment outer = MediaControllerFragment.this;

        /**
         * Set when a removal is committed. Commits run asynchronously, so findFragmentByTag can
         * still return the old panel, and this flag lets a following non-null state add a new one
         * anyway.
         */
        public boolean _removed;

        @Override
        public void onChanged(@Nullable GuideViewModel.GuideInfo guideInfo) {

            Fragment tvg = getChildFragmentManager().findFragmentByTag("tvg");
            if (guideInfo == null) {

                if (tvg == null)
                    return;

                _removed = true;

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                        .remove(tvg);

                // On narrow screens the panel and the channel list share space, so the list is
                // shown again once the panel goes.
                if (isSmallScreen(MediaControllerFragment.this) && _channelsFragment.isHidden()) {
                    transaction.show(_channelsFragment);
                }

                transaction.runOnCommit(new HideBackgroundRunnable(this))
                        .commit();

            } else {

                // Already added.
                if (tvg != null && !_removed)
                    return;

                _removed = false;

                tvg = new ScheduleFragment();

                final Fragment fragment = tvg;

                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();

                // On narrow screens the channel list is hidden to make room for the panel.
                if (isSmallScreen(MediaControllerFragment.this))
                    transaction.hide(_channelsFragment);

                transaction.replace(R.id.tvg_container, fragment, "tvg")
                        .runOnCommit(new ShowBackgroundRunnable(this))
                        .commit();
            }
        }
    };

    /**
     * True only with an attached activity whose width is below 600dp. For example, a 411dp phone
     * is small and a 960dp tablet is not. With no activity attached the result is false.
     */
    public static boolean isSmallScreen(MediaControllerFragment fragment) {
        Activity activity = fragment.getActivity();
        return activity != null && activity.getResources().getConfiguration().screenWidthDp < 600;
    }

    public static String[] PROJECTION = new String[] {"favorite"};

    /**
     * Reads only the favorite column of the current channel's row and passes the result to the
     * overlay's favorite button.
     */
    public class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // Relies on _currentChannel being non-null, which onChanged guarantees by setting it
            // before it restarts this loader.
            PlaybackRequest request = _currentChannel.request;
            return new CursorLoader(requireContext(),
                    Utils.providerUris.channelsUri(),
                    PROJECTION, "channels._id=?",
                    new String[]{String.valueOf(request.channelId)}, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {

            Cursor cursor = (Cursor) data;
            boolean favorite = false;

            // A null cursor, no matching row or a NULL column all leave favorite as false. Any
            // non-zero integer counts as a favorite.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("favorite");
                if (!cursor.isNull(columnIndex))
                    favorite = cursor.getInt(columnIndex) != 0;
            }

            _controllerView.setFavorite(favorite);
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
            // Not used.
        }
    }

    /**
     * Hides the overlay and the app bar, then enters fullscreen on the UI thread only when asked
     * to and an activity is attached.
     */
    public void hideController(boolean fullscreen) {
        if (_controllerView.isOverlayVisible()) {
            // The focus listener is _autoHideRunnable, which shows the overlay. Turning it off
            // before hiding keeps focus changes during the hide from bringing the overlay straight
            // back.
            _controllerView.setFocusListenerEnabled(false);
            _controllerView.setVisibility(false);
        }

        if (_controllerView.appBarController.isVisible()) {
            _controllerView.setAppBarVisibility(false);
        }

        final Activity activity = getActivity();
        if (fullscreen && activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFullscreen(MediaControllerFragment.this, true);
                }
            });
    }

    /**
     * Navigate the main screen up.
     */
    public final void navigateUp() {
        // Playback is stopped before the task is finished. released and the null session
        // are set before stop().
        FragmentActivity activity = requireActivity();

        PlaybackService service = PlaybackServiceHolder.getService();
        if (service != null) {
            service.released = true;
            service.setCurrentSession(null);
            service.getPlayer().stopWith(null);
        }
        PlayCommands.finishTaskRoot(activity);
    }

    /**
     * Called when the app bar shows (UI) or hides (ALWAYS). _clockView changes only when the
     * chosen clock is actually shown, so _clockUpdater keeps writing to the last shown view. For
     * example, with the preference set to UI and the app bar hiding, the app-bar clock is hidden
     * and the method returns with _clockView still pointing at it.
     */
    public static void updateClock(MediaControllerFragment fragment, AppPrefs.ClockMode mode) {

        TextView clockView = fragment._clockView;

        if (clockView == null)
            return;

        Context context = fragment.getContext();
        if (context == null)
            return;

        // The clock in use is hidden first. In ALWAYS mode it stays hidden unless the preference
        // is ALWAYS too, and in UI mode it stays hidden while the preference is NO.
        clockView.setVisibility(View.GONE);

        if (mode == AppPrefs.ClockMode.ALWAYS) {
            AppPrefs prefs = AppPrefs.getInstance(context);
            if (prefs.getClockMode() != AppPrefs.ClockMode.ALWAYS)
                return;

            clockView = fragment.getView().findViewById(R.id.clock_always);

        } else {
            if (AppPrefs.getInstance(context).getClockMode() == AppPrefs.ClockMode.NO)
                return;

            clockView = fragment.getView().findViewById(R.id.clock_appbar);

        }

        fragment._clockView = clockView;

        clockView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                .format(new Date()));

        clockView.setVisibility(View.VISIBLE);
    }

    /**
     * While the channel list scrolls, the overlay is shown with no pending hide (time 0). When
     * scrolling stops, the hide timer starts again, so the overlay never disappears mid-scroll.
     */
    public final RecyclerView.OnScrollListener _scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            MediaControllerFragment fragment = MediaControllerFragment.this;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                fragment.showControllerWithTimeout();
            } else {
                fragment.showControllerIfHidden(0);
            }
        }
    };

    public final Handler _handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Message 1 is the overlay hide. It is ignored while the channel list or guide is
            // open, because reopening those restarts the timer anyway.
            switch (msg.what) {
                case 1:

                    if (!_channelsFragment.isHidden() || _viewModel.isLoaded())
                        break;

                    boolean playerHidden;
                    // While casting, the hide path is taken, but hideControllerUnlessCasting then
                    // declines to hide. The overlay stays up and no new hide is scheduled.
                    if (ChromecastService.getInstance(getContext()).castConnected){
                        playerHidden = true;

                    } else {
                        PlaybackService service = PlaybackServiceHolder.getService();
                        playerHidden = service != null
                                && service.getPlayer().eventPublisher.getCurrentState() == PlayerState.Showing;
                    }

                    // When the player state is not Showing, the hide is postponed by one more
                    // timeout instead of being carried out.
                    if (playerHidden) {
                        MediaControllerFragment.this.hideControllerUnlessCasting();

                    } else {
                        scheduleHide(true);
                    }
                    break;

                case HIDE_CHANNELS:
                    hideChannels();
            }
            return true;
        }
    });

    public final CursorLoaderCallbacks _loaderCallbacks = new CursorLoaderCallbacks();

    /**
     * Removes the scroll listener before hiding the list so scroll events from the hidden list no
     * longer drive the overlay. The commit then runs _autoHideRunnable to restart the overlay
     * timer. The guide selection is cleared even when the list was already hidden.
     */
    public void hideChannels() {
        if (!_channelsFragment.isHidden()) {
            _channelsFragment.channelsFragment.recyclerView.removeOnScrollListener(_scrollListener);
            // commitNow throws IllegalStateException if called after the state is saved or during
            // another transaction. That case is logged and the list stays visible.
            try {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.video_controller_enter, R.anim.video_controller_exit)
                        .hide(_channelsFragment)
                        .runOnCommit(_autoHideRunnable)
                        .commitNow();
            } catch (IllegalStateException e) {
                Log.e(TAG, "When hide: " + e);
            }
        }

        clearTvgSelection(false);
    }

    /**
     * Only acts when the autohide_channels_list preference is on. Removing the pending message
     * first makes repeated calls within 500 ms push the hide back, so only the last call takes
     * effect.
     */
    public void scheduleChannelsHide() {
        AppPrefs prefs = AppPrefs.getInstance(getContext());
        if (prefs.prefs.getBoolean("autohide_channels_list", false)) {
            _handler.removeMessages(HIDE_CHANNELS);
            _handler.sendEmptyMessageDelayed(HIDE_CHANNELS, 500);
        }
    }

    public final ChannelListAdapter getChannelsAdapter() {
        return (ChannelListAdapter) _channelsFragment.channelsFragment.adapter;
    }

    /**
     * Writes the current short time to the active clock and posts itself again after 1000 ms on
     * the controller view. onDestroy removes it from that view.
     */
    public final Runnable _clockUpdater = new Runnable() {

        @Override
        public void run() {
            _clockView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                    .format(new Date()));
            _controllerView.postDelayed(this, 1000);
        }
    };

    @Override
    public void onChanged(PlayCommand command) {
        Activity activity = getActivity();

        // Clearing _currentChannel makes the next command count as a channel change even if it
        // repeats the last channel.
        if (activity == null || activity.isFinishing() || command == null) {
            _currentChannel = null;
            return;
        }

        PlaybackRequest request = command.request;

        ChannelsRecyclerFragment channelsFragment = _channelsFragment.channelsFragment;
        long playlistId = request.playlistId;

        // Loads the command's playlist into the list first, so that selecting by channel number
        // refers to the right playlist.
        if (channelsFragment.playlistId != playlistId)
            channelsFragment.loadPlaylist(playlistId);

        if (_currentChannel == null || !request.isSameChannel(_currentChannel.request)) {

            PlayerChannelsFragment playerChannels = _channelsFragment.channelsFragment;
            int channelNumber = request.number;

            ChannelListAdapter adapter = (ChannelListAdapter) playerChannels.adapter;
            // Before the adapter exists, the number is stored as pendingPosition for the list to
            // apply later.
            if (adapter != null)
                adapter.selectPosition(channelNumber);
            else
                playerChannels.pendingPosition = channelNumber;

            // Must come before restartLoader, because onCreateLoader reads this field to get the
            // channel id.
            _currentChannel = command;

            MainThread.runOnMainThread(new SetChannelRunnable(this, request));

            getLoaderManager().restartLoader(12, null, _loaderCallbacks);

            clearTvgSelection(false);
        }
    }

    /**
     * Clears the guide state and resets the selected index to -1, and returns whether there was a
     * state to clear. The channel number is read before clearing. For example, if the guide showed
     * channel 5 and scroll is true, the list scrolls to the position whose number is 5, and skips
     * the scroll when the adapter returns -1.
     */
    public final boolean clearTvgSelection(boolean scroll) {
        GuideViewModel.GuideInfo value = _viewModel.guideState.getValue();
        int channelNumber = value != null ? value.channelNumber : -1;

        GuideViewModel viewModel = _viewModel;
        boolean hadState = viewModel.guideState.getValue() != null;
        viewModel.guideState.setValue(null);
        viewModel.selectedIndex = -1;

        if (hadState) {
            if (scroll) {
                ChannelListAdapter adapter = getChannelsAdapter();
                int channelPosition = adapter.getPositionByNumber(channelNumber);
                if (channelPosition != -1)
                    adapter.scroller.scrollToPosition(channelPosition, true, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {

        // Mirrors the addListener in onActivityCreated. Going through whenServiceReady also covers
        // a service that is not yet bound.
        PlaybackServiceHolder.whenServiceReady(requireContext(), new Consumer() {
            @Override
            public void accept(Object o) {
                PlaybackService service = (PlaybackService) o;
                service.removeListener(MediaControllerFragment.this);
            }
        });

        _controllerView.removeCallbacks(_clockUpdater);
        // A null token removes every pending hide and channel-list message, so nothing fires after
        // the fragment is gone.
        _handler.removeCallbacksAndMessages(null);

        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        ProgramManager.getInstance().playCommand.observers.remove(this);

        super.onDestroy();
    }

    @Override
    public void onEvent(@NonNull PlayerEvent event) {
        // Subtitle attachment and a new stream each refresh the subtitle item, with true and false
        // respectively. Other events are ignored.
        switch (event) {
            case SubtitleOutputAttached: {
                PlaybackServiceHolder.whenServiceReady(_controllerView.activity,
                        new ServiceConsumer(_controllerView,
                                new SubtitlesItemTask(_controllerView, true)));
                break;
            }
            case Opening: {

                PlaybackServiceHolder.whenServiceReady(_controllerView.activity,
                        new ServiceConsumer(_controllerView,
                                new SubtitlesItemTask(_controllerView, false)));

                _controllerView.updateAlternatives(false);

                PlaybackService playbackService = PlaybackServiceHolder.getService();
                if (playbackService != null) {
                    _controllerView.setCodec(playbackService.getPlayer().getVideoOutput());
                }

                break;
            }

            case AudioOutputAttached: {
                // Restarts the hide only if one is pending, so an audio track arriving does not
                // re-show or time out a hidden overlay.
                if (_handler.hasMessages(1)) {
                    scheduleHide(true);
                }

                _controllerView.updateAlternatives(true);
                break;
            }
        }
    }

    /**
     * Builds the flags in two sets. systemUiShow is always applied, while systemUiHide is applied
     * only when NOT_HTC_ONE_SERIES is set. For example, a fullscreen call on a phone with touch
     * block support and KitKat gives LAYOUT_STABLE, LAYOUT_FULLSCREEN, IMMERSIVE and FULLSCREEN,
     * plus LAYOUT_HIDE_NAVIGATION, LOW_PROFILE and HIDE_NAVIGATION when the hide set is applied.
     * Leaving fullscreen keeps only the layout flags, or 0 without touch block support.
     */
    public static void setFullscreen(MediaControllerFragment fragment, boolean fullscreen) {
        int systemUiShow = 0;
        int systemUiHide = 0;

        if (ActionBarFocusFixer.SUPPORTS_TOUCH_BLOCK) {
            systemUiShow = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            systemUiHide = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        Activity activity = fragment.getActivity();
        if (activity == null)
            return;

        if (fullscreen) {

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            systemUiHide |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

            // Devices without telephony keep their navigation bar.
            if (!fragment._noTelephony) {
                systemUiHide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (ActionBarFocusFixer.IS_KITKAT)
                    systemUiShow |= View.SYSTEM_UI_FLAG_IMMERSIVE;

                if (ActionBarFocusFixer.SUPPORTS_TOUCH_BLOCK)
                    systemUiShow |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        int systemUi = systemUiShow;
        if (ActionBarFocusFixer.NOT_HTC_ONE_SERIES)
            systemUi |= systemUiHide;

        activity.getWindow().getDecorView().setSystemUiVisibility(systemUi);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("clock".equals(key)) {
            updateClockVisibility();
        }
    }

    /**
     * Hides whichever clock was last in use before choosing the view for the current preference,
     * so only one clock is visible at a time. It starts the updater for the clock it shows.
     */
    public final void updateClockVisibility() {
        if (_clockView != null)
            _clockView.setVisibility(View.GONE);

        AppPrefs.ClockMode mode = AppPrefs.getInstance(requireContext()).getClockMode();

        switch (mode) {
            case UI:
                _clockView = getView().findViewById(R.id.clock_appbar);
                break;

            case ALWAYS:
                _clockView = getView().findViewById(R.id.clock_always);
                break;

            // With NO, _clockView keeps the last view, already hidden, and the updater is not
            // started.
            case NO:
                return;
        }

        _clockView.setVisibility(View.VISIBLE);
        _clockUpdater.run();
    }

    @Override
    public void onScheduleShown() {
        clearTvgSelection(false);
    }

    /**
     * Called when a program is chosen in the schedule panel. The cast means the host activity must
     * be a VideoActivity.
     */
    @Override
    public void onEvent(PlayCommand playCommand) {
        clearTvgSelection(false);

        ((VideoActivity) requireActivity())
                .play(playCommand);
    }

    public static void onNavigateUp(MediaControllerFragment fragment) {
        fragment.navigateUp();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TelephonyManager manager = (TelephonyManager) requireActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
        // True only when a telephony manager exists, reports no phone radio, and the focus fix is
        // unsupported. This value decides whether setFullscreen hides the navigation bar.
        _noTelephony = manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                && !ActionBarFocusFixer.SUPPORTS_FOCUS_FIX;

        // Starts with the channel list hidden. If the list was visible, the commit also shows the
        // overlay with a timeout.
        hideChannels();

        PlaybackServiceHolder.whenServiceReady(requireContext(), new Consumer() {
            @Override
            public void accept(Object o) {
                PlaybackService service = (PlaybackService) o;
                service.addListener(MediaControllerFragment.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player_controller, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        _controllerView = view.findViewById(R.id.controller_view);
        _channelsLayout = view.findViewById(R.id.channels_layout);

        // Scoped to the activity, so the guide state is shared with other fragments of the same
        // activity.
        _viewModel = ViewModelProviders.of(requireActivity()).get(GuideViewModel.class);
        _viewModel.guideState.observe(getViewLifecycleOwner(), new TvgObserver());

        // The channel list is a child fragment declared in the layout. It must be found here,
        // before the listeners below use it.
        _channelsFragment = (MediaControllerChannelsFragment) getChildFragmentManager()
                .findFragmentById(R.id.channels_list_container);

        MediaControllerView controllerView = _controllerView;

        controllerView.nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _channelsFragment.channelsFragment.openNext();
                showControllerWithTimeout();
            }
        };

        controllerView.prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _channelsFragment.channelsFragment.openPrevious();
                showControllerWithTimeout();
            }
        };

        controllerView.bindButtons();
        controllerView.channelsButton.setVisibility(View.VISIBLE);
        controllerView.prevButton.setVisibility(View.VISIBLE);

        ViewVisibilityAnimator appBarAnimator = _controllerView.appBarController;

        appBarAnimator.showAction = new Runnable() {
            @Override
            public void run() {
                updateClock(MediaControllerFragment.this, AppPrefs.ClockMode.UI);
            }
        };

        appBarAnimator.hideAction = new Runnable() {
            @Override
            public void run() {
                updateClock(MediaControllerFragment.this, AppPrefs.ClockMode.ALWAYS);
            }
        };

        _controllerView.setNavigateUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigateUp(MediaControllerFragment.this);
            }
        });

        // Focus changes in the overlay restart the hide timer through _autoHideRunnable.
        _controllerView.setFocusChangeListener(_autoHideRunnable);
        _channelsFragment.getView().setBackgroundResource(R.drawable.gradient_left);
        _channelsFragment.channelsFragment.selectionMode = true;

        // Show clock.
        updateClockVisibility();

        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(this);

        // Undone in onDestroy by removing this fragment from the same observer list.
        ProgramManager.getInstance().playCommand.observe(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses showController directly rather than showControllerIfHidden, so returning to the
        // player always leaves fullscreen and starts the hide timer.
        showController(getHideTimeout());
    }

    public final long getHideTimeout() {
        // The preference is in seconds with a default of 4, which gives 4000 ms.
        return AppPrefs.getInstance(getContext()).prefs.getInt("video_player_ui_timeout", 4) * 1000;
    }

    public boolean showControllerWithTimeout() {
        return showControllerIfHidden(getHideTimeout());
    }

    public void showAppBar() {
        _controllerView.setAppBarVisibility(true);
        scheduleHide(true);
    }

    /**
     * The delay only decides whether a hide is scheduled: 0 cancels any pending hide, and any
     * other value schedules one after getHideTimeout, not after the given delay.
     */
    public final void showController(long delay) {
        _controllerView.setFocusListenerEnabled(true);
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setFullscreen(MediaControllerFragment.this, false);
            }
        });
        scheduleHide(delay != 0);
    }

    /**
     * Any pending hide is always cancelled first. With false, nothing replaces it.
     */
    public final void scheduleHide(boolean visible) {
        _handler.removeMessages(1);
        if (visible)
            _handler.sendEmptyMessageDelayed(1, getHideTimeout());
    }

    /**
     * Returns true only when the overlay was actually hidden; while a cast session is connected it
     * leaves everything as it is.
     */
    public boolean hideControllerUnlessCasting() {
        if (ChromecastService.getInstance(getContext()).castConnected)
            return false;

        hideController(true);
        return true;
    }
}
