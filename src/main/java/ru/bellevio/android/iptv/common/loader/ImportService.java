/*
 * Process-wide entry point for guide imports: getInstance lazily creates one instance holding the
 * application context and a TvgSourceObserver registered on the guide sources URI and its
 * descendants. onPlaylistChanged, called by ImportPlaylistWorker, syncs the observer's sources and
 * queues one unique ImportTvgWorker per source URL. observeImportState folds WorkManager's tagged
 * work infos into a WorkReport holding the latest status per URL and a completion flag.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.playlist.db.PlaylistPrefs;
import app.playlist.loader.TvgSourceObserver;
import app.playlist.loader.WorkReport;
import app.core.factory.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportService {

    public static ImportService instance;

    public static ImportService getInstance(Context context) {
        if (instance == null) {
            instance = new ImportService(context);
            // The observer is created and registered only when the instance is first built here;
            // an instance made with the constructor alone has no observer.
            instance.observer = new TvgSourceObserver(instance.context);
            instance.context.getContentResolver().registerContentObserver(
                    Utils.providerUris.tvgSourcesUri(), true, instance.observer);
        }
        return instance;
    }

    public final Context context;
    public TvgSourceObserver observer;

    public ImportService(Context context) {
        // Keeps only the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public void onPlaylistChanged(long playlistId, String url, boolean forced) {
        // Only a playlist whose URL matches the stored playlist URL triggers guide imports; other
        // playlists are ignored.
        if (url.equals(PlaylistPrefs.getInstance(context).getPlaylistUrl())) {
            // The sources of this sync, not knownSources: the observer's own thread may replace
            // those meanwhile with a query made before the playlist was saved.
            TvgSourceObserver.SyncResult sync = observer.syncSources();
            long syncedPlaylistId = sync.playlistIdFilter;
            // Sources are queued only when the sync was filtered by this same playlist id, so
            // another playlist's sources are never imported under this one's tag.
            if (syncedPlaylistId == playlistId) {
                for (TvgSourceObserver.Source source : sync.sources) {
                    ImportService.getInstance(observer.context).enqueueTvgImport(
                            playlistId, source.url, forced);
                }
            }
        }
    }

    public void enqueueTvgImport(long playlistId, String url, boolean forced) {
        // The work name joins playlist id and source URL, so playlist 5 gives importTvg|5|
        // followed by the URL, and each pair has at most one unique work. The importTvg tag feeds
        // observeImportState, and the url tag lets it group statuses by URL.
        String tag = "importTvg|" + playlistId;
        Data input = new Data.Builder()
                .putString("url", url)
                .putBoolean("force", forced)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ImportTvgWorker.class)
                .addTag("importTvg")
                .addTag("importTvg|url:" + url)
                .addTag(tag)
                .setInputData(input)
                .build();
        String workName = tag + "|" + url;
        // Forced imports replace existing work with the same name; otherwise existing pending or
        // running work is kept and the new request is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork(
                workName, forced ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Returns live data that rebuilds the whole report on each WorkManager update for the
     * importTvg tag.
     */
    public LiveData<WorkReport> observeImportState() {
        final MediatorLiveData<WorkReport> result = new MediatorLiveData<>();
        result.addSource(WorkManager.getInstance(context).getWorkInfosByTagLiveData("importTvg"),
                new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        WorkReport report = result.getValue();

                        Map<String, WorkReport.WorkStatus> states;
                        boolean success = false;
                        // No tagged work yields an empty report that is not successful.
                        if (workInfos.isEmpty()) {
                            states = Collections.emptyMap();
                        }
                        else {
                            Map<String, WorkReport.WorkStatus> newStates = new HashMap<>();

                            // After sorting, the loop runs from the end and keeps the first status
                            // seen per URL, so for each URL the work info that sorts last wins.
                            Collections.sort(workInfos, ImportTvgWorker.workInfoComparator);

                            for (int i = workInfos.size() - 1; i >= 0; i--) {
                                WorkInfo workInfo = workInfos.get(i);
                                for (String tag : workInfo.getTags()) {
                                    if (tag.startsWith("importTvg|url:")) {
                                        // 14 is the length of the importTvg|url: prefix.
                                        String url = tag.substring(14);
                                        if (newStates.get(url) == null) {
                                            Data progress = workInfo.getProgress();
                                            newStates.put(url, new WorkReport.WorkStatus(workInfo.getState(),
                                                    progress.getInt("progress", 0)));
                                            // Each work info contributes at most one URL.
                                            break;
                                        }
                                    }
                                }
                            }

                            boolean allFinished = true, succeeded = false;
                            // successfullyCompleted is true for one emission only: if the previous
                            // report had it, this loop is skipped, succeeded stays false and the
                            // new report clears the flag.
                            if (report == null || !report.successfullyCompleted) {
                                for (WorkReport.WorkStatus status : newStates.values()) {
                                    // Succeeded, cancelled and failed count as finished, and any
                                    // other state stops the scan. Example: SUCCEEDED with FAILED
                                    // gives success, SUCCEEDED with RUNNING does not, and all
                                    // FAILED does not either.
                                    if (status.state == WorkInfo.State.SUCCEEDED) {
                                        succeeded = true;
                                        continue;
                                    }
                                    else if (status.state == WorkInfo.State.CANCELLED ||
                                            status.state == WorkInfo.State.FAILED) {
                                        continue;
                                    }
                                    allFinished = false;
                                    break;
                                }
                            }
                            states = newStates;

                            success = allFinished && succeeded;
                        }

                        report = new WorkReport(states);
                        report.successfullyCompleted = success;
                        result.setValue(report);
                    }
                });
        return result;
    }
}
