/*
 * Builds and drives the player's on-screen control overlay: an inflated layout with toolbar,
 * play/pause, next/previous, aspect-ratio and channel buttons, a progress bar, time labels, and a
 * menu with codec and favourite items. Player events arrive through PlaybackEventListener and
 * schedule changes through playbackObserver, and both feed playbackHelper, a ProgressUpdater that
 * writes position and times back through the ProgressView methods. A self-reposting
 * progressUpdater runnable refreshes the bar about once a second while the updating flag is set;
 * show() starts it, stopProgressUpdates() ends it, and a user seek pauses it. Commands to the
 * player run as PlayerTask objects once the playback service is ready, and their UI effects are
 * posted back to the activity's UI thread. The view must be built with an AppCompatActivity
 * context, and its service listeners are added on attach and removed on detach.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import app.core.AttrIds;
import app.core.ColorIds;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ProgramManager;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.StyleIds;
import app.core.factory.Utils;
import app.core.image.IconLoader;
import app.core.playback.PlaybackController;
import app.core.playback.PlaybackServiceHolder;
import app.core.playback.PlayerMessage;
import app.core.playback.PlayerTask;
import app.core.playback.ServiceConsumer;
import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import app.core.playback.overlay.ViewVisibilityAnimator;
import app.core.playback.progress.EmptyProgressUpdater;
import app.core.playback.progress.PositionSource;
import app.core.playback.progress.ProgressUpdater;
import app.core.playback.progress.ProgressView;
import app.core.playback.progress.SeekTracker;
import app.core.playback.progress.TimeFormatter;
import app.core.playback.state.ScheduleSource;
import app.core.settings.UpdateScheduler;
import app.core.util.AppPrefs;
import app.core.util.TintUtils;
import app.core.epg.ProgramSpan;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.progress.ProgressController;

public class MediaControllerView extends FrameLayout implements ProgressView {

    private static final String TAG = "MediaController";

    public enum ScreenType {
        MOBILE, TV
    }

    /**
     * Each thread lazily gets its own TimeFormatter on its first get(); playbackObserver and
     * checkProgressUpdater both hand the calling thread's instance to the new ProgressUpdater.
     */
    public ThreadLocal<TimeFormatter> timeFormatters = new ThreadLocal<TimeFormatter>() {
        @Override
        public TimeFormatter initialValue() {
            return new TimeFormatter();
        }
    };

    public View rootView;
    public Toolbar toolbar;
    public ActionBar actionBar;
    public View channelsButton;

    public Menu menu;
    public MenuItem alternativesItem;
    public SubMenu codecSubMenu;
    public MenuItem subtitlesItem;
    public MenuItem favoriteItem;
    public ControllerCallback favoriteListener;
    public ViewCallback codecListener;
    public MenuItem.OnMenuItemClickListener audioTrackListener;
    public MenuItem.OnMenuItemClickListener subtitlesListener;

    public ImageButton aspectRatioButton;
    public TextView currentTimeView;
    public TextView endTimeView;
    public TextView descriptionView;

    public ProgressBar progressBar;
    public ProgressBar secondaryProgressBar;

    public ProgressController progressController;

    /**
     * Tri-state: null hides the favourite item, true and false pick the filled or empty star; the
     * value is kept even before favoriteItem exists so updateFavoriteIcon can apply it later.
     */
    public Boolean favorite;

    public AppCompatActivity activity;
    /**
     * Last result of updateAlternatives, stored so it is still known when alternativesItem has not
     * been created yet.
     */
    public boolean hasAlternatives;

    /**
     * Field initializers, including seekListener and playbackHelper, run before this constructor
     * body, so initViews can already use them.
     */
    public MediaControllerView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Requires the view's context to be an Activity; the cast fails otherwise.
     */
    public static void runOnUi(final MediaControllerView view, final Runnable task) {
        ((Activity) view.getContext()).runOnUiThread(task);
    }

    /**
     * Clears updating first so a progressUpdater run that is already queued or running returns
     * without reposting itself, then drops any pending post; an IllegalArgumentException from
     * removeCallbacks is only logged.
     */
    public static void stopProgressUpdates(MediaControllerView view) {
        view.updating.set(false);
        try {
            view.removeCallbacks(view.progressUpdater);
        } catch (IllegalArgumentException e) {
            android.util.Log.w(TAG, "already removed");
        }
    }

    /**
     * Asks the service-side playback controller how many audio tracks exist and records whether
     * alternatives should show, then shows or hides alternativesItem on the UI thread.
     */
    public void updateAlternatives(final boolean visible) {
        PlayerTask task = new PlayerTask() {
            @Override
            public void run(PlaybackController protocolDependentController) {
                // Example: visible true with two tracks gives true; visible true with one track,
                // or visible false with any count, gives false.
                boolean hasAlternatives = visible && protocolDependentController.getAudioTracks().size() > 1;
                runOnUi(MediaControllerView.this, new Runnable() {
                    @Override
                    public void run() {
                        MediaControllerView.this.hasAlternatives = hasAlternatives;
                        if (alternativesItem != null)
                            alternativesItem.setVisible(hasAlternatives);
                    }
                });
            }
        };
        // The task is queued until the service is ready, so the menu change may land after this
        // method returns.
        PlaybackServiceHolder.whenServiceReady(activity, new ServiceConsumer(this, task));
    }

    /**
     * Focus moves to channelsButton when the controller has no focus or when focus sits in the
     * toolbar; in every case show() then restarts progress updates.
     */
    public static void restoreFocus(MediaControllerView view) {
        if (!view.hasFocus() || view.toolbar.hasFocus()) {
            view.setEnabled(true);
            view.channelsButton.requestFocus();
        }
        view.show();
    }

    /**
     * Пересоздаёт {@link #playbackHelper}, если его тип не соответствует текущему источнику.
     *
     * @param view     {@link MediaControllerView}, в которой происходит проверка.
     */
    public static void checkProgressUpdater(MediaControllerView view) {
        Log.e(PositionSource.KEY, "checkProgressUpdaterIsUpToDateHack");

        PlaybackService service = PlaybackServiceHolder.getService();
        ScheduleSource source = ProgramManager.getInstance().scheduleData.getValue();
        // This updater is built only to learn which ProgressUpdater class the current service and
        // schedule call for.
        ProgressUpdater updater = Utils.newUpdater(
                service,
                source,
                service,
                view.timeFormatters.get(),
                UpdateScheduler.systemTime);

        // When no helper exists or its class differs, replaying playbackObserver with the current
        // schedule value replaces playbackHelper and redraws progress and program.
        if (view.playbackHelper == null || updater.getClass() != view.playbackHelper.getClass()) {
            view.playbackObserver.onChanged(source);
        }
    }

    /**
     * Maps player events to controller state: Paused, Stopped and the two cast-session events
     * return after their own handling; VisualStarted and LengthChanged break out and end by
     * showing the pause icon; SeekEnd and Playing restart the progress loop.
     */
    public class PlaybackEventListener implements PlayerListener {
        private PlaybackEventListener() {
        }

        @Override
        public void onEvent(PlayerEvent event) {
            switch (event) {
                case VisualStarted:
                    break;
                case Paused:
                    updatePlayIcon(false);
                    return;
                case Stopped:
                    // Ending the seek here clears tracking so setProgress accepts values again.
                    MediaControllerView.this.seekListener.resetSeekState(progressBar);
                    updatePlayIcon(false);
                    return;
                case LengthChanged:
                    // A new length can call for a different updater type, so the type is checked
                    // before show() restarts updates.
                    checkProgressUpdater(MediaControllerView.this);
                    MediaControllerView.this.show();
                    break;
                case ChromecastSessionStart:
                    // The aspect-ratio button stays disabled for the whole cast session;
                    // setEnabled also keeps it off while castConnected is true.
                    aspectRatioButton.setEnabled(false);
                    return;
                case ChromecastSessionEnd:
                    aspectRatioButton.setEnabled(true);
                    return;
                case SeekEnd:
                    MediaControllerView.this.seekListener.resetSeekState(progressBar);
                    // falls through to restart the progress timer
                case Playing:
                    // Posting does not set updating, so the loop only keeps running if show() has
                    // already set the flag.
                    post(progressUpdater);
                    notifyActivity();
                    return;
                default:
                    return;
            }
            updatePlayIcon(true);
        }
    }

    public static void runOverlayHide(MediaControllerView view) {
        view.notifyActivity();
    }

    /**
     * Remembers what setCodec last built the codec submenu for; active is true only while the
     * submenu exists in the menu.
     */
    public static class CodecState {
        public boolean active;
        public VideoOptions.Codec codec;
        public boolean cast;

        private CodecState() {
        }
    }

    public static interface ControllerCallback {
    }

    public static interface ViewCallback {
        void onCodecChanged(VideoOptions.Codec codec);
    }

    /**
     * Handles both drag and key seeking on the seekable bar; while tracking is true, setProgress
     * and progressUpdater leave the bar alone so a seek in progress is not overwritten.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {

        public boolean tracking;

        /**
         * The first threshold, 10000, is the starting key increment; advance returns the increment
         * used for the next key press.
         */
        public final SeekTracker tracker = new SeekTracker(new int[]{10000, 20, 30000, 50, 60000});

        private SeekListener() {
        }

        /**
         * Returns the tracker to its start state: no streak, unknown direction, no last position,
         * and the first threshold as both lastStep and the bar's key increment. For a bar that is
         * not a SeekBar only tracking is cleared.
         */
        public final void resetSeekState(ProgressBar progressBar) {
            tracking = false;

            if (progressBar instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) progressBar;
                SeekTracker seekTracker = tracker;
                seekTracker.streak = 0;
                seekTracker.direction = SeekTracker.SeekDirection.UNKNOWN;
                seekTracker.lastPosition = -1L;
                seekBar.setKeyProgressIncrement(seekTracker.lastStep = seekTracker.thresholds[0]);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes from setProgress also reach this listener; only user changes,
            // by touch or key, lead to a seek.
            if (!fromUser)
                return;

            // Перемотка не дальше текущего момента
            long currentTime = System.currentTimeMillis();

            ProgressUpdater helper = playbackHelper;
            if (helper != null) {
                ProgramSpan programSpan = helper.getProgram();
                if (programSpan != null) {
                    // Limits seeking to what has already been broadcast: progress counts from the
                    // program start, so the furthest allowed position is now minus start. Example:
                    // a program that began 300000 ms ago allows at most 300000; a request of
                    // 400000 is clamped and the bar is moved back to 300000.
                    long seekAvailable = currentTime - programSpan.start;
                    if (progress > seekAvailable) {
                        progress = (int) seekAvailable;
                        seekBar.setProgress(progress);
                    }
                }
            }

            // start tracking of seeking sequence
            onStartTrackingTouch(seekBar);
            // The call above pauses updates and marks the seek as started on every user change,
            // whether it came from touch or from keys.
            tracking = true;

            // Update seek speed dynamically
            long position = progress;
            // The tracker sees each new position and returns the key increment for the following
            // press.
            seekBar.setKeyProgressIncrement(tracker.advance(position));

            // Seek
            PlaybackService service = PlaybackServiceHolder.getService();
            // Without a ready service the bar moves but no seek is sent; the same currentTime used
            // for clamping goes along with the position.
            if (service != null)
                service.getPlayer().seekTo(position, currentTime);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The seek counts as user activity before the progress loop is halted.
            MediaControllerView.runOverlayHide(MediaControllerView.this);
            tracking = true;

            // тормоз чтобы не дёргалась полоса
            stopProgressUpdates(MediaControllerView.this);
            // Marks the progress controller as seeking and lets it recompute its lifecycle state,
            // which progressUpdater checks before drawing.
            ProgressController controller = progressController;
            controller.seeking = true;
            controller.updateLifecycleState();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ends the seek first so setProgress works again, then refreshes the play icon from
            // the player and calls show(), which undoes the stop made in onStartTrackingTouch.
            resetSeekState(seekBar);
            PlaybackService service = PlaybackServiceHolder.getService();
            if (service != null)
                updatePlayIcon(service.getPlayer().isReady());

            MediaControllerView.runOverlayHide(MediaControllerView.this);
            MediaControllerView.this.show();
        }
    }

    /**
     * Self-rescheduling loop driven by updating. It draws only when no seek is tracked, the app
     * bar is visible and the progress controller is at least RESUMED; otherwise it only reposts
     * itself and checks again later.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!updating.get())
                return;

            long position = 0;
            if (!seekListener.tracking && appBarController.isVisible() && progressController.lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // Если уже был отрисован интерфейс, модифицируем его
                position = playbackHelper.updateProgress(MediaControllerView.this);
                // The flag is read again after updateProgress so a stop requested during that call
                // ends the loop without reposting.
                if (!updating.get())
                    return;

                setProgram(playbackHelper.getProgram());
            }

            // Следующее обновление на границе секунды
            postDelayed(progressUpdater, 1000 - position % 1000);
        }
    };

    /**
     * overlayController animates the control bar, appBarController this whole view and
     * toolbarController the toolbar; initViews creates all three.
     */
    public ViewVisibilityAnimator overlayController;
    public ViewVisibilityAnimator appBarController;
    public ViewVisibilityAnimator toolbarController;

    /**
     * Rebuilds playbackHelper for each new schedule value, including the null sent by setChannel,
     * then draws progress and program at once rather than waiting for the next tick.
     */
    public final Observer<ScheduleSource> playbackObserver = new Observer<ScheduleSource>() {
        @Override
        public void onChanged(@Nullable ScheduleSource source) {
            PlaybackService service = PlaybackServiceHolder.getService();
            playbackHelper = Utils.newUpdater(service, source, service, timeFormatters.get(), UpdateScheduler.systemTime);
            playbackHelper.updateProgress(MediaControllerView.this);
            setProgram(playbackHelper.getProgram());
        }
    };

    public PlaybackEventListener playbackEventListener = new PlaybackEventListener();

    /**
     * Starts as an EmptyProgressUpdater so show() and progressUpdater have a helper before the
     * first schedule value arrives.
     */
    public ProgressUpdater playbackHelper = new EmptyProgressUpdater();

    @Override
    public void setControlsEnabled(boolean enabled, boolean canSeekTo, String streamTypeDebug) {
        // The seekable bar is chosen only when enabled and canSeekTo are both true; any other case
        // gets the plain bar, and the choice becomes progressBar.
        getProgressBar(enabled && canSeekTo);
        progressBar.setEnabled(enabled);

        // Disabled controls clear both time labels and, if the overlay is showing while this view
        // tree has no focus, move focus to channelsButton.
        if (!enabled) {
            currentTimeView.setText("");
            endTimeView.setText("");

            if (isOverlayVisible() && !hasFocus())
                channelsButton.requestFocus();
        }
    }

    /**
     * Shared switch for the progress loop: show() sets it, stopProgressUpdates clears it, and
     * progressUpdater reads it before and after drawing.
     */
    public AtomicBoolean updating = new AtomicBoolean();
    public ImageView icon;
    public View.OnClickListener homeListener;

    /**
     * The flag is set before posting so the posted run proceeds; the helper is then reset against
     * this view.
     */
    public void show() {
        updating.set(true);
        post(progressUpdater);
        playbackHelper.reset(MediaControllerView.this);
    }

    public boolean isOverlayVisible() {
        return overlayController.isVisible();
    }

    public Runnable focusChangeAction;
    public ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener;

    /**
     * The listener is removed first, so enabling twice registers it once and disabling a listener
     * that was never added does nothing. Until setFocusChangeListener has run there is no listener
     * and the call returns.
     */
    public void setFocusListenerEnabled(boolean enabled) {
        if (focusChangeListener == null)
            return;

        ViewTreeObserver vto = getViewTreeObserver();
        vto.removeOnGlobalFocusChangeListener(focusChangeListener);
        if (enabled)
            vto.addOnGlobalFocusChangeListener(focusChangeListener);
    }

    public void setFocusChangeListener(Runnable notifyActivity) {
        focusChangeAction = notifyActivity;
        // Only a move of focus from one view to another runs the action; gaining focus from
        // nothing or losing it to nothing does not.
        focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (oldFocus != null && newFocus != null)
                    MediaControllerView.this.focusChangeAction.run();
            }
        };
    }

    public CodecState codecState;

    /**
     * favoriteItem must already exist. A null favorite hides the item; otherwise icon, title and
     * checked state follow the value.
     */
    public final void updateFavoriteIcon() {
        boolean visible;
        if (favorite == null)
            visible = false;
        else {
            visible = true;

            favoriteItem.setIcon(favorite ? DrawableIds.ic_star : DrawableIds.ic_star_empty);
            favoriteItem.setTitle(favorite ? StringIds.channel_option_remove_from_favorites : StringIds.channel_option_add_to_favorites);
            favoriteItem.setChecked(favorite);
        }

        favoriteItem.setVisible(visible);
    }

    public void setFavorite(Boolean favorite) {
        if (favorite != this.favorite) {
            this.favorite = favorite;
            // Without a menu item yet the value is only stored, to be applied once the item
            // exists.
            if (favoriteItem != null)
                updateFavoriteIcon();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are added once the service is ready, which may be after this call returns.
        PlaybackServiceHolder.whenServiceReady(activity, new Consumer() {
            @Override
            public void accept(Object service) {
                ((PlaybackService) service).addListener(playbackEventListener);
                ((PlaybackService) service).addListener(progressController);
            }
        });
        // progressController is the lifecycle owner here, so LiveData delivers schedule changes to
        // playbackObserver only while that owner is active.
        ProgramManager.getInstance().scheduleData.observe(progressController, playbackObserver);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow and also cancels any pending PROGRESS message in the player's
        // queue.
        PlaybackServiceHolder.whenServiceReady(activity, new Consumer() {
            @Override
            public void accept(Object service) {
                ((PlaybackService) service).removeListener(playbackEventListener);
                ((PlaybackService) service).removeListener(progressController);

                ((PlaybackService) service).getPlayer().messageQueue.cancelMessage(PlayerMessage.PROGRESS);
            }
        });

        ProgramManager.getInstance().scheduleData.removeObserver(playbackObserver);
        ProgressController controller = progressController;
        // Unhooks progressController from the activity's lifecycle.
        controller.activity.getLifecycle().removeObserver(controller);
    }

    public void setChannel(PlaybackRequest channel) {
        String name = Utils.getChannelTitle(activity, channel);
        titleView.setText(name);
        IconLoader.getInstance(getContext()).loadIcon(channel.title, channel.logo, icon);
        if (actionBar != null) {
            // On TV-sized screens the channel name appears only in titleView; the action bar title
            // is set just on MOBILE.
            if (getScreenType() == ScreenType.MOBILE)
                actionBar.setTitle(name);
        }
        // A null schedule rebuilds the helper for the new channel, and the program line stays
        // empty until a real schedule arrives.
        playbackObserver.onChanged(null);
        playbackHelper.reset(this);
        setProgram(null);
    }

    public final View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPaused(null);
        }
    };

    /**
     * null means decide by state: a ready player is stopped, any other is toggled; true always
     * stops and false always toggles. Afterwards, on the UI thread, the controls are re-enabled,
     * focus returns to pauseButton and activity is reported.
     */
    public void setPaused(@Nullable Boolean stop) {
        PlayerTask action = new PlayerTask() {
            @Override
            public void run(PlaybackController protocolDependentController) {
                if (stop != null ? stop : protocolDependentController.isReady())
                    protocolDependentController.stopPlayback();
                else {
                    protocolDependentController.togglePlayback();
                }

                runOnUi(MediaControllerView.this, new Runnable() {
                    @Override
                    public void run() {
                        setEnabled(true);
                        pauseButton.requestFocus();
                        notifyActivity();
                    }
                });
            }
        };

        PlaybackServiceHolder.whenServiceReady(activity, new ServiceConsumer(this, action));
    }

    public final void initViews(Context context) {
        // The context must be an AppCompatActivity, because the toolbar is installed as its
        // support action bar below.
        activity = (AppCompatActivity) context;
        progressController = new ProgressController(activity);

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added to this FrameLayout at full size further down.
        rootView = inflater.inflate(LayoutIds.widget_media_controller, null);

        View controlBar = rootView.findViewById(ResourceIds.control_bar);

        pauseButton = rootView.findViewById(ResourceIds.pause);
        pauseButton.setOnClickListener(pauseClickListener);
        nextButton = rootView.findViewById(ResourceIds.next);
        prevButton = rootView.findViewById(ResourceIds.prev);

        // Starts on the non-seekable bar; setControlsEnabled switches kinds later as the stream
        // allows.
        getProgressBar(false).setProgress(0);

        endTimeView = rootView.findViewById(ResourceIds.time_end);
        currentTimeView = rootView.findViewById(ResourceIds.time_current);
        descriptionView = rootView.findViewById(ResourceIds.time_description);

        aspectRatioButton = rootView.findViewById(ResourceIds.aspect_ratio);
        ColorStateList tint = ContextCompat.getColorStateList(context, ColorIds.media_button);
        ImageViewCompat.setImageTintList(aspectRatioButton, tint);

        channelsButton = rootView.findViewById(ResourceIds.channels);

        ScreenType screenType = getScreenType();

        toolbar = rootView.findViewById(ResourceIds.toolbar);
        toolbar.setEnabled(false);
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The header shows only when the smallest screen width is over 500dp, the TV case of
        // getScreenType.
        if (screenType != ScreenType.MOBILE)
            rootView.findViewById(ResourceIds.appbar_header).setVisibility(View.VISIBLE);

        // At construction nextListener and prevListener are still null, so both buttons start
        // disabled without click handlers.
        bindButtons();

        titleView = rootView.findViewById(ResourceIds.title);
        subtitleView = rootView.findViewById(ResourceIds.description);

        icon = rootView.findViewById(ResourceIds.icon);

        addView(rootView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        appBarController = new ViewVisibilityAnimator(this);
        toolbarController = new ViewVisibilityAnimator(toolbar);

        overlayController  = new ViewVisibilityAnimator(controlBar);
        // Showing the overlay moves focus to channelsButton when needed and restarts progress
        // updates.
        overlayController.showAction = new java.lang.Runnable() {
            @Override
            public void run() {
                MediaControllerView.restoreFocus(MediaControllerView.this);
            }
        };
        // Hiding stops the progress loop only if isOverlayVisible still reports true when this
        // action runs.
        overlayController.hideAction = new java.lang.Runnable() {
            @Override
            public void run() {
            if (isOverlayVisible())
                MediaControllerView.stopProgressUpdates(MediaControllerView.this);
            }
        };
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return MediaControllerView.class.getName();
    }

    /**
     * Callable from player callbacks on any thread; the image change is posted to the UI thread.
     * true shows the pause icon, false the play icon.
     */
    public void updatePlayIcon(final boolean ready) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                pauseButton.setImageResource(ready ? DrawableIds.ic_pause_white_36dp : DrawableIds.ic_play_arrow_white_36dp);
            }
        };
        ((Activity) MediaControllerView.this.getContext()).runOnUiThread(task);
    }

    public TextView titleView;
    public TextView subtitleView;
    /**
     * Locale time format from system settings, used for the program start and end in setProgram.
     */
    public DateFormat timeFormat;

    @Override
    public void setCurrentTime(String currentTime) {
        currentTimeView.setText(currentTime);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (toolbar == null)
            return;

        Context context = toolbar.getContext();

        // Style values are re-read from the toolbar's theme after a configuration change; a zero
        // result means the attribute gave nothing and the current value is kept. Each TypedArray
        // is recycled right after its single read.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{AttrIds.actionBarSize});
        int actionBarSize = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();

        if (actionBarSize != 0)
            toolbar.setMinimumHeight(actionBarSize);

        TypedArray titleStyleAttrs = context.obtainStyledAttributes(StyleIds.Widget_AppCompat_Toolbar,
                new int[]{AttrIds.titleTextAppearance});
        int appCompatStyle = titleStyleAttrs.getResourceId(0, 0);
        titleStyleAttrs.recycle();
        if (appCompatStyle != 0) {
            toolbar.setTitleTextAppearance(context, appCompatStyle);
        }

        TypedArray subtitleStyleAttrs = context.obtainStyledAttributes(StyleIds.Widget_AppCompat_Toolbar,
                new int[]{AttrIds.subtitleTextAppearance});
        appCompatStyle = subtitleStyleAttrs.getResourceId(0, 0);
        subtitleStyleAttrs.recycle();
        if (appCompatStyle != 0) {
            toolbar.setSubtitleTextAppearance(context, appCompatStyle);
        }
    }

    public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void setNavigateUpListener(View.OnClickListener listener) {
        this.homeListener = listener;
    }

    public void setCodec(VideoOptions.Codec c) {
        // Cast state is part of the cache key because casting removes the hardware-plus entry.
        final boolean cast = ChromecastService.getInstance(activity).castConnected;

        // The first call only creates the state; later calls return early when the submenu is
        // already built for the same codec and cast state.
        if (codecState == null)
            codecState = new CodecState();
        else if (codecState.active && codecState.codec == c && codecState.cast == cast)
            return;

        codecState.codec = c;
        codecState.cast = cast;

        // Without a menu the codec and cast values are stored while active stays false, so the
        // next call after the menu exists still rebuilds.
        if (menu == null) return;

        // The submenu appears only for a non-null codec, and while casting only if the
        // cast_transcoding_enabled preference is on, which defaults to true.
        boolean isTranscodingEnabled = c != null && (!cast
                || AppPrefs.getInstance(activity).prefs.getBoolean("cast_transcoding_enabled", true));
        // Any existing submenu is removed before a rebuild, so this method never leaves two codec
        // entries in the menu.
        if (codecSubMenu != null) {
            menu.removeItem(ResourceIds.menu_codec);
            codecSubMenu = null;
            codecState.active = false;
        }

        if (isTranscodingEnabled) {
            codecState.active = true;

            codecSubMenu = menu.addSubMenu(ResourceIds.group_settings, ResourceIds.menu_codec, 1, "");
            MenuItemCompat.setShowAsAction(codecSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
            codecSubMenu.add(Menu.NONE, ResourceIds.menu_codec_hardware, Menu.NONE, StringIds.codec_hardware);
            // While casting only the hardware and software entries exist, so hwPlusItem is null
            // and its calls below are guarded.
            if (!cast)
                codecSubMenu.add(Menu.NONE, ResourceIds.menu_codec_hardware_plus, Menu.NONE, StringIds.codec_hardware_plus);
            codecSubMenu.add(Menu.NONE, ResourceIds.menu_codec_software, Menu.NONE, StringIds.codec_software);

            // An exclusive checkable group: checking one entry unchecks the others.
            codecSubMenu.setGroupCheckable(Menu.NONE, true, true);

            TintUtils.tintMenuItem(codecSubMenu.getItem(), getContext(), getContext());

            MenuItem hwItem = codecSubMenu.findItem(ResourceIds.menu_codec_hardware);
            MenuItem hwPlusItem = codecSubMenu.findItem(ResourceIds.menu_codec_hardware_plus);
            MenuItem swItem = codecSubMenu.findItem(ResourceIds.menu_codec_software);
            hwItem.setChecked(false);
            if (hwPlusItem != null)
                hwPlusItem.setChecked(false);
            swItem.setChecked(false);

            // c cannot be null here because isTranscodingEnabled required it.
            switch (c) {
                // Hardware-plus while casting is shown as software, since the hardware-plus entry
                // is absent in cast mode.
                case HARDWARE_PLUS: {
                    if (cast) {
                        swItem.setChecked(true);
                        codecSubMenu.getItem().setTitle(StringIds.codec_software);
                    } else {
                        if (hwPlusItem != null)
                            hwPlusItem.setChecked(true);
                        codecSubMenu.getItem().setTitle(StringIds.codec_hardware_plus);
                    }
                    break;
                }
                case HARDWARE: {
                    hwItem.setChecked(true);
                    codecSubMenu.getItem().setTitle(StringIds.codec_hardware);
                    break;
                }
                case SOFTWARE: {
                    swItem.setChecked(true);
                    codecSubMenu.getItem().setTitle(StringIds.codec_software);
                    break;
                }
            }
        }
    }

    public ImageButton pauseButton;
    public ImageButton nextButton;
    public ImageButton prevButton;

    public View.OnClickListener nextListener;
    public View.OnClickListener prevListener;

    /**
     * Next and previous are enabled only when their listener is set; listeners assigned later take
     * effect only after this runs again.
     */
    public final void bindButtons() {
        nextButton.setOnClickListener(nextListener);
        nextButton.setEnabled(nextListener != null);

        prevButton.setOnClickListener(prevListener);
        prevButton.setEnabled(prevListener != null);
    }

    @Deprecated
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        pauseButton.setEnabled(enabled);
        nextButton.setEnabled(enabled && nextListener != null);
        prevButton.setEnabled(enabled && prevListener != null);

        // While a cast session is connected the aspect-ratio button stays disabled whatever
        // enabled says.
        if (ChromecastService.getInstance(activity).castConnected)
            aspectRatioButton.setEnabled(false);
        else
            aspectRatioButton.setEnabled(enabled);

        // Focusability is only granted here; passing false leaves the buttons focusable.
        if (enabled) {
            channelsButton.setFocusable(true);
            pauseButton.setFocusable(true);
            nextButton.setFocusable(true);
            prevButton.setFocusable(true);
            aspectRatioButton.setFocusable(true);

            // On television devices the buttons also become focusable in touch mode.
            if (Utils.isTelevision(activity)) {
                channelsButton.setFocusableInTouchMode(true);
                pauseButton.setFocusableInTouchMode(true);
                nextButton.setFocusableInTouchMode(true);
                prevButton.setFocusableInTouchMode(true);
                aspectRatioButton.setFocusableInTouchMode(true);
            }
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Trackball movement counts as activity but is not consumed.
        notifyActivity();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are never consumed here, so the event goes back to the parent.
        return false;
    }

    /**
     * focusChangeAction is the single activity hook: key presses, trackball moves, seeks, pause
     * commands and playback events all run it.
     */
    public final void notifyActivity() {
        if (focusChangeAction != null)
            focusChangeAction.run();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Volume and camera keys do not count as user activity on the controller
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                case KeyEvent.KEYCODE_CAMERA:
                    break;
                default:
                    notifyActivity();
            }
        }
        // The event is always dispatched normally; only the activity report is filtered, and
        // repeats of a held key do not report again.
        return super.dispatchKeyEvent(event);
    }

    public void setAppBarVisibility(boolean visible) {
        appBarController.setVisibleAnimated(visible);
    }

    @Override
    public void setEndTime(String endTime) {
        endTimeView.setText(endTime);
    }

    /**
     * On MOBILE the program title also goes into the action bar subtitle; on TV that subtitle is
     * cleared and subtitleView alone carries it. Example: a program from 20:00 to 21:00 gives the
     * description 20:00 - 21:00 in a 24-hour locale. Null clears the texts and hides the secondary
     * bar without removing it.
     */
    public final void setProgram(@Nullable ProgramSpan programSpan) {
        if (programSpan != null) {
            String title = programSpan.title;
            subtitleView.setText(title);
            ScreenType screenType = getScreenType();
            if (screenType == ScreenType.MOBILE) {
                actionBar.setSubtitle(title);
            } else
                actionBar.setSubtitle(null);

            String start = timeFormat.format(new Date(programSpan.start));
            String end = timeFormat.format(new Date(programSpan.end));
            descriptionView.setText(String.format("%s - %s",
                    start, end));
            if (secondaryProgressBar != null)
                secondaryProgressBar.setVisibility(VISIBLE);
        } else {
            subtitleView.setText(null);
            descriptionView.setText(null);
            actionBar.setSubtitle(null);
            if (secondaryProgressBar != null)
                secondaryProgressBar.setVisibility(INVISIBLE);
        }
    }

    private ScreenType getScreenType() {
        int smallestScreenWidthDp = getContext().getResources().getConfiguration().smallestScreenWidthDp;
        // Example: smallestScreenWidthDp 480 gives MOBILE and 600 gives TV; exactly 500 is still
        // MOBILE.
        return smallestScreenWidthDp > 500 ? ScreenType.TV : ScreenType.MOBILE;
    }

    /**
     * Overload beside View.setVisibility(int) that animates the toolbar, control bar and whole
     * view together instead of changing this view's own visibility flag.
     */
    public void setVisibility(boolean visible) {
        toolbarController.setVisibleAnimated(visible);
        overlayController.setVisibleAnimated(visible);
        appBarController.setVisibleAnimated(visible);
    }

    @Override
    public void setProgress(int progress, int max, String description) {
        // Ignored while the user seeks so the thumb is not pulled back mid-seek.
        if (seekListener.tracking)
            return;

        progressBar.setMax(max);
        // Long ranges get a 10000 key step, the tracker's first threshold. Example: max 3600000
        // uses 10000; max 5000 keeps whatever increment the bar had.
        if (max > 10000 && progressBar instanceof SeekBar)
            ((SeekBar) progressBar).setKeyProgressIncrement(10000);

        progressBar.setProgress(progress);
        // Each update re-enables and shows the bar, even after setControlsEnabled disabled it.
        progressBar.setEnabled(true);
        progressBar.setVisibility(VISIBLE);

        if (secondaryProgressBar != null) {
            secondaryProgressBar.setMax(max);
            secondaryProgressBar.setProgress(progress);
        }
    }

    /**
     * Returns the current bar when its seekable kind matches the request. Otherwise it hides that
     * bar with GONE and switches to the other one. Both bars get max 1000 until setProgress sets
     * the real range.
     */
    public final ProgressBar getProgressBar(boolean seek) {
        if (progressBar != null) {
            // SeekBar extends ProgressBar, so instanceof tells which kind is active.
            if (progressBar instanceof SeekBar == seek)
                return progressBar;

            // GONE takes the old bar out of layout so only one bar occupies the slot.
            progressBar.setVisibility(GONE);
        }

        if (secondaryProgressBar == null) {
            // Looked up and tinted only on first use, then kept; it stays hidden until setProgram
            // has a program.
            secondaryProgressBar = rootView.findViewById(ResourceIds.mediacontroller_progress_secondary);
            TintUtils.tintProgressBar(secondaryProgressBar);
            secondaryProgressBar.setVisibility(INVISIBLE);
        }

        secondaryProgressBar.setMax(1000);

        // The view type behind each id decides whether the result is a SeekBar; only a SeekBar
        // gets the seek listener and the 10000 key step.
        progressBar = rootView.findViewById(seek ? ResourceIds.mediacontroller_progress_seek : ResourceIds.mediacontroller_progress);
        TintUtils.tintProgressBar(progressBar);
        progressBar.setMax(1000);
        if (progressBar instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) progressBar;
            seekBar.setOnSeekBarChangeListener(seekListener);
            seekBar.setKeyProgressIncrement(10000);
        }
        progressBar.setVisibility(VISIBLE);
        return progressBar;
    }

    /**
     * Declared last but, as a field initializer, created before initViews runs in either
     * constructor.
     */
    public final SeekListener seekListener = new SeekListener();
}
