/*
 * Runs a two-stage load of one channel's program guide: the channel loader yields a ChannelInfo,
 * then a cursor loader keyed by the channel number queries that channel's programs ordered by
 * start time. Alongside, it watches the TVG import work for the playlist. loadState and workReady
 * together decide when subclasses hear onNoData, so an empty result is reported only after the
 * import ends. A successful import re-runs the channel loader if no programs had loaded yet.
 * Results reach subclasses through onNoData, onDataLoaded and onDataReset.
 */
package app.core.settings;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ru.bellevio.android.iptv.common.loader.ImportService;

import app.core.factory.Utils;
import app.channel.list.ChannelListAdapter;
import app.epg.sync.EpgRepository;
import app.playlist.loader.ImportResultObserver;

public abstract class ProgramLoaderCallbacks implements LoaderManager.LoaderCallbacks<ChannelInfo> {

    /**
     * INITIALIZED is replaced by NOT_FINISHED within onCreateLoader; NO_DATA follows an empty or
     * reset load; LOADED follows a non-empty program cursor.
     */
    private enum LoadState {INITIALIZED, NOT_FINISHED, NO_DATA, LOADED}

    final Context context;
    private final Fragment fragment;
    private final ChannelListAdapter channelSource;
    private final long playlistId;
    private final long channelId;
    private ChannelInfo loadedData;
    private LoadState loadState;
    private final LiveData<WorkInfo> workInfo;
    /**
     * Set once the import work reaches a terminal state or no work info exists; until then empty
     * results are not reported.
     */
    private boolean workReady;

    protected abstract void onNoData();

    protected abstract void onDataLoaded(ChannelInfo channelInfo, Cursor cursor);

    protected abstract void onDataReset();

    /**
     * Removing an observer that is not registered has no effect in LiveData, so this may be called
     * more than once.
     */
    private static void detachWorkObserver(ProgramLoaderCallbacks loaderCallbacks) {
        loaderCallbacks.workInfo.removeObserver(loaderCallbacks.workObserver);
    }

    /**
     * Watches for a task to import TVG data and reloads data after the task succeeds.
     */
    private class WorkObserver implements Observer<WorkInfo> {

        private void reloadLoader() {

            workReady = true;
            // Reloads only if programs have not been loaded yet, and only while the fragment is
            // attached (getContext is null otherwise).
            if ((loadState == LoadState.NOT_FINISHED || loadState == LoadState.NO_DATA) &&
                    fragment.getContext() != null)
                LoaderManager.getInstance(fragment).
                        initLoader(0, null, ProgramLoaderCallbacks.this);
        }

        @Override
        public void onChanged(WorkInfo workInfo) {
            if (workInfo != null) {
                // Non-terminal states return early, so the observer stays attached for the next
                // change.
                switch (workInfo.getState()) {
                    case SUCCEEDED:
                        reloadLoader();
                        break;
                    case FAILED:
                    case CANCELLED:
                        workReady = true;
                        // If the program load already came back empty while the import ran, the
                        // deferred onNoData is delivered now.
                        if (loadState == LoadState.NO_DATA)
                            onNoData();
                        break;
                    default:
                        return;
                }
            } else {
                // A null WorkInfo is handled like success, so a reload is attempted.
                reloadLoader();
            }
            // Detaches after a terminal state; onCreateLoader attaches it again for the next load.
            detachWorkObserver(ProgramLoaderCallbacks.this);
        }
    }

    private final WorkObserver workObserver = new WorkObserver();

    /**
     * Loads programs of a channel.
     */
    private static class ChannelCursorLoader extends CursorLoader {
        private final app.playlist.ChannelInfo channel;

        ChannelCursorLoader(Context context, app.playlist.ChannelInfo channelInfo) {

            // Selection arguments are left out here and filled in loadInBackground once the
            // channel id is resolved.
            super(context,
                    Utils.getProgramsUri(),
                    null,
                    "channel_id=?", null,
                    "start_time");
            this.channel = channelInfo;
        }

        @Override
        public Cursor loadInBackground() {
            Long id = EpgRepository.getInstance(getContext()).resolveChannelId(channel);
            // A channel the repository cannot resolve yields a null cursor, which the callbacks
            // treat as no data.
            if (id == null) {
                return null;
            }

            setSelectionArgs(new String[]{id.toString()});
            return super.loadInBackground();
        }
    }

    private class CursorCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // loadedData is assigned in onLoadFinished before this loader is started, so it is set
            // here.
            return new ChannelCursorLoader(context, loadedData.channel);
        }

        /**
         * Passes the loaded programs on, or reports that there is no data.
         *
         * @param loader Program loader.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // Only a non-empty cursor counts as loaded; the import is no longer watched after
            // that.
            if (data != null && data.getCount() != 0) {
                loadState = LoadState.LOADED;
                detachWorkObserver(ProgramLoaderCallbacks.this);

                onDataLoaded(loadedData, data);
            } else {
                loadState = LoadState.NO_DATA;

                // Reported now only if the import has finished; otherwise WorkObserver reports it
                // when the work fails or is cancelled.
                if (loadState == LoadState.NO_DATA && workReady)
                    onNoData();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Reset treats the channel as having no data and stops watching the import.
            loadState = LoadState.NO_DATA;

            detachWorkObserver(ProgramLoaderCallbacks.this);

            onDataReset();
        }
    }

    private final CursorCallbacks cursorCallbacks = new CursorCallbacks();

    protected ProgramLoaderCallbacks(Fragment fragment, long playlistId, long channelId,
                                            ChannelListAdapter channelSource) {
        this.fragment = fragment;
        context = fragment.requireContext();
        this.playlistId = playlistId;
        this.channelId = channelId;
        this.channelSource = channelSource;

        ImportService service = ImportService.getInstance(context);
        MediatorLiveData<WorkInfo> data = new MediatorLiveData<>();
        // The tag includes the playlist id, so only that playlist's TVG import work is observed;
        // ImportResultObserver receives the work list together with the mediator.
        data.addSource(WorkManager.getInstance(service.context).getWorkInfosByTagLiveData("importTvg|" + playlistId),
                new ImportResultObserver(service, data));
        workInfo = data;
    }

    /**
     * Loads a channel.
     */
    @NonNull
    @Override
    public Loader<ChannelInfo> onCreateLoader(int id, Bundle args) {

        loadState = LoadState.INITIALIZED;
        workReady = false;
        // observeForever has no lifecycle owner, so the observer must be removed explicitly: on a
        // terminal state, on loaded programs, or on reset.
        workInfo.observeForever(workObserver);
        loadState = LoadState.NOT_FINISHED;
        return new ChannelLoader(context, playlistId, channelId, channelSource);
    }

    /**
     * Loads programs for the channel if previous loader returned it.
     *
     * @param loader Channel loader.
     * @param data         A channel from the database.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<ChannelInfo> loader, ChannelInfo data) {
        loadedData = data;

        if (loadedData != null && fragment.getContext() != null) {
            // For example, channel number 7 uses loader id 7000, apart from the channel loader's
            // id 0.
            LoaderManager.getInstance(fragment).initLoader(
                    loadedData.channel.getNumber() * 1000, // Do not overlap programs loader identifiers
                    null,
                    cursorCallbacks);
        } else {
            // A missing channel or a detached fragment ends the load as NO_DATA.
            loadState = LoadState.NO_DATA;

            if (loadState == LoadState.NO_DATA && workReady)
                onNoData();
        }
    }

    @Override
    public final void onLoaderReset(@NonNull Loader loader) {
        loadState = LoadState.NO_DATA;

        workInfo.removeObserver(workObserver);

        onDataReset();
    }
}
