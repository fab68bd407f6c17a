/*
 * Keeps the single current play command and, for it, a channel list adapter and a program
 * schedule, loading both in background tasks. play compares a new command with the current one and
 * publishes it. It then cancels tasks the scheduler still holds for earlier commands and posts
 * only the loads that changed: clearing the old schedule, rebuilding the channel adapter and
 * fetching the schedule. When a schedule arrives, setCurrentProgram may turn a live request into a
 * catchup request for the program on air, republish it, and then post the schedule to
 * scheduleData. A successfully completed import repeats the schedule load for the current command.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;

import app.core.epg.ProgramSpan;
import app.util.StringUtils;
import app.catchup.CatchupHelper;
import app.catchup.CatchupParams;
import app.playlist.loader.WorkReport;
import app.player.channels.ChannelListAdapter;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;
import app.core.playback.state.ScheduleSource;
import app.core.settings.ProgramLiveData;
import app.core.util.Deferred;
import app.core.util.ObservableValue;
import app.core.util.RunAndSignal;
import app.core.util.SupplyRunnable;
import app.epg.sync.EpgRepository;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.loader.ImportService;
import ru.bellevio.android.iptv.common.loader.Playlist;

public class ProgramManager {

    private static final String TAG = "j";

    /**
     * Holds the current command. Observers are called synchronously by publishCommand.
     */
    public final ObservableValue<PlayCommand> playCommand = new ObservableValue<>();
    /**
     * Schedule for the current command; it is null while one is being cleared or after a load
     * fails.
     */
    public final MutableLiveData<ScheduleSource> scheduleData = new MutableLiveData<>();
    /**
     * Every background task is posted through this scheduler, so cancelAll in play drops work
     * queued for a superseded command.
     */
    public final Deferred.DeferredScheduler scheduler = new Deferred.DeferredScheduler();
    public Context appContext;

    /**
     * Replaced from the playlist task, hence volatile. Each replacement or stop closes the
     * previous adapter's cursor.
     */
    public volatile ChannelListAdapter channelAdapter;
    public Playlist playlist;

    public static volatile ProgramManager instance;

    /**
     * Lazily creates the single shared manager, under the class lock.
     */
    public static synchronized ProgramManager getInstance() {
        if (instance == null) {
            instance = new ProgramManager();
        }
        return instance;
    }

    /**
     * Registered once, on the first play. Reloads and reapplies the schedule for the command
     * current at that moment, but only after a successful import, and never when playback is
     * stopped.
     */
    public class ImportObserver implements Observer<WorkReport> {

        @Override
        public void onChanged(WorkReport report) {
            final PlayCommand command = getCurrentCommand();
            if (command == null || !report.successfullyCompleted) return;
            Deferred<ScheduleSource> schedule = new Deferred<>(scheduler, null);
            Deferred.post(schedule, new SupplyRunnable(scheduler, () -> loadSchedule(ProgramManager.this, command), schedule));
            schedule.then(result -> setCurrentProgram(ProgramManager.this, result, command));
        }
    }

    public synchronized boolean play(Context context, PlayCommand command) {
        // appContext doubles as the marker of first use, so the import observer is registered only
        // once.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            ImportService.getInstance(context).observeImportState().observeForever(new ImportObserver());
        }

        PlayCommand currentCommand = getCurrentCommand();
        // The same instance, or a command that canReuse accepts, changes nothing and returns
        // false. A null command when nothing is playing also ends here, because canReuse rejects
        // it but null equals null.
        if (command != currentCommand && !canReuse(command)) {
            if (command == null) {
                if (channelAdapter != null) {
                    Cursor cursor = channelAdapter.swapCursor(null);
                    if (cursor != null) cursor.close();
                }
                channelAdapter = null;
                publishCommand(null);
                return false;
            } else {
                // When currentCommand is null, loadChannels is true. Because of that, the
                // short-circuit in loadSchedule never reads currentCommand.request on a null
                // command.
                boolean loadChannels = channelAdapter == null || currentCommand == null ||
                        !equalPlaylists(currentCommand.request, command.request);
                ScheduleSource currentSchedule = scheduleData.getValue();
                boolean loadSchedule = loadChannels || currentSchedule == null ||
                        !command.request.isSameChannel(currentCommand.request);

                // A schedule can be kept for the same channel yet still be refetched when it does
                // not reach back to the requested start; see isScheduleNeedUpdate.
                boolean needScheduleUpdate = loadSchedule ||
                        isScheduleNeedUpdate(command.request, scheduleData.getValue());

                publishCommand(command);

                // Cancels before posting new tasks, so results for an older command cannot
                // overwrite this one's.
                scheduler.cancelAll();
                if (loadSchedule) {
                    // Unlike the other tasks, this one is given Deferred.mainHandler; its body
                    // only sets scheduleData when a value is still present.
                    Deferred clearTask = new Deferred<>(scheduler, Deferred.mainHandler);
                    Deferred.post(clearTask, new RunAndSignal(scheduler, () -> {
                        if (scheduleData.getValue() != null) scheduleData.setValue(null);
                    }, clearTask));
                }

                if (loadChannels) {
                    Deferred playlistTask = new Deferred<>(scheduler, null);
                    Deferred.post(playlistTask, new RunAndSignal(scheduler, () -> loadPlaylist(command), playlistTask));
                }

                Deferred<ScheduleSource> schedule;
                if (needScheduleUpdate) {
                    schedule = new Deferred<>(scheduler, null);
                    Deferred.post(schedule, new SupplyRunnable(scheduler, () -> loadSchedule(this, command), schedule));

                } else {
                    // the already loaded schedule is still valid
                    schedule = new Deferred<>(scheduler, null);
                    // currentSchedule is the value read before the clear was posted. When
                    // loadSchedule is true, needScheduleUpdate is too, so this branch only runs
                    // when no clear was queued.
                    schedule.value.set(currentSchedule);
                }
                // A null schedule from a failed load still reaches setCurrentProgram, which then
                // posts null.
                schedule.then(s -> setCurrentProgram(this, s, command));

                return true;
            }
        }

        return false;
    }

    @Nullable
    public PlayCommand getCurrentCommand() {
        return playCommand.value.get();
    }

    /**
     * True when the command is the one now current, the same instance.
     */
    public boolean isCurrentCommand(PlayCommand command) {
        return command == getCurrentCommand();
    }

    /**
     * Fetches programs starting at the catchup position, or at the current time for live playback.
     * Any exception is logged and yields null.
     */
    public static ScheduleSource loadSchedule(ProgramManager manager, PlayCommand command) {
        try {
            final PlaybackRequest request = command.request;
            long now = System.currentTimeMillis();
            CatchupParams catchupOptions = request.catchupOptions;
            long start = catchupOptions != null ? catchupOptions.position : now;
            final EpgRepository epgRepository = EpgRepository.getInstance(manager.appContext);

            final List<ProgramSpan> spans = epgRepository.getPrograms(request, start);
            return new ScheduleSource(command, new ProgramLiveData(request, spans));
        } catch (Exception e) {
            Log.e(ProgramManager.TAG, "error load tvg", e);
        }

        return null;
    }

    /**
     * Sets the value before notifying, so observers that call getCurrentCommand see the new
     * command. Notification runs on the caller's thread.
     */
    public final void publishCommand(PlayCommand command) {
        ObservableValue<PlayCommand> observable = playCommand;
        observable.value.set(command);
        for (Observer<PlayCommand> observer : observable.observers) {
            observer.onChanged(command);
        }
    }

    public final void loadPlaylist(PlayCommand command) {
        // The cursor is loaded synchronously through loadInBackground, so this must run off the
        // main thread.
        try {
            final PlaybackRequest request = command.request;
            final boolean filterFavorites = request.favorites;
            final String filterCategory = request.category;
            ChannelListAdapter adapter = new ChannelListAdapter(appContext, false, filterFavorites, filterCategory, false);
            adapter.swapCursor(adapter.loadChannels(request.playlistId, filterFavorites, filterCategory, null, null).loadInBackground());
            // The previous adapter is captured before the swap so that its cursor can be closed
            // once the new adapter is installed.
            ChannelListAdapter previousAdapter = channelAdapter;

            synchronized (this) {
                // Playback stopped while the list loaded: as the stop did, no adapter is kept.
                if (getCurrentCommand() == null) {
                    Cursor cursor = adapter.swapCursor(null);
                    if (cursor != null) cursor.close();
                    return;
                }
                channelAdapter = adapter;
            }
            // The old cursor is closed only after channelAdapter points at the new adapter.
            if (previousAdapter != null) {
                Cursor cursor = previousAdapter.swapCursor(null);
                if (cursor != null) cursor.close();
            }
            // Selects the requested channel number in the new list.
            adapter.selectPosition(command.request.number);
        } catch (Exception e) {
            Log.e(TAG, "error load playlist", e);
        }
    }

    public static void setCurrentProgram(ProgramManager manager, ScheduleSource schedule, PlayCommand initialCommand) {
        // Only a live request, one without catchup options, is upgraded. For the program on air, a
        // catchup is built from its start and end, and the command is republished with a URL that
        // depends on whether a cast session is connected.
        try {
            if (schedule != null) {
                PlaybackRequest request = initialCommand.request;
                CatchupParams options = request.catchupOptions;
                if (options == null) {
                    long now = System.currentTimeMillis();
                    ProgramSpan program = schedule.updateProgress(now).getCurrent();
                    if (program != null) {
                        options = CatchupHelper.createCatchup(manager.playlist, request, program.start, now, program.end, now);
                        if (options != null) {
                            PlaybackRequest withCatchup = initialCommand.request.withCatchup(options);
                            boolean connected = ChromecastService.getInstance(manager.appContext).castConnected;
                            manager.publishCommand(new PlayCommand(Uri.parse(withCatchup.buildCatchupUrl(connected)), withCatchup));
                        }
                    }
                }

                // For a live request that gets no catchup, options stays null, and null is stored.
                schedule.settings = options;
            }
            manager.scheduleData.setValue(schedule);
        } catch (Exception e) {
            Log.e(TAG, "error set current program", e);
            // Any failure leaves observers with no schedule rather than a stale one.
            manager.scheduleData.setValue(null);
        }
    }

    /**
     * A command is reusable only if both commands exist, name the same channel and agree on having
     * catchup. When both are catchup, they must also satisfy isSameAs. For example, a live command
     * and a catchup command for one channel give false.
     */
    public boolean canReuse(@Nullable PlayCommand command) {
        PlayCommand currentCommand = getCurrentCommand();
        if (command != null && currentCommand != null) {
            if (!currentCommand.request.isSameChannel(command.request)) {
                return false;
            }

            final PlaybackRequest request = currentCommand.request;
            final boolean isCatchup = request.hasCatchup();
            if (isCatchup != command.request.hasCatchup())
                return false;

            if (isCatchup && !currentCommand.isSameAs(command))
                return false;

            return true;
        }

        return false;
    }

    private static boolean equalPlaylists(PlaybackRequest r1, PlaybackRequest r2) {
        // Channel lists match when the playlist id, the favourites filter and the category all
        // agree. A null category on both sides counts as equal only if StringUtils.isEqual treats
        // it so.
        return r1.playlistId == r2.playlistId &&
                r1.favorites == r2.favorites &&
                StringUtils.isEqual(r1.category, r2.category);
    }

    /**
     * @param request playback request
     * @param value   live data
     * @return true if schedule data is out of date for the purpose provided by the playback request
     */
    private static boolean isScheduleNeedUpdate(PlaybackRequest request, @Nullable ScheduleSource value) {
        // With no schedule, a load is always needed.
        if (value == null) return true;

        long now = System.currentTimeMillis();
        CatchupParams options = request.catchupOptions;
        long start = options != null ? options.position : now;
        ProgramLiveData programs = value.liveData;
        // The schedule is stale when it is empty or starts after the requested point. For example,
        // a catchup position of 1000 against a first program start of 2000 gives true.
        return programs.programs.isEmpty() || start < programs.programs.get(0).start;
    }
}
