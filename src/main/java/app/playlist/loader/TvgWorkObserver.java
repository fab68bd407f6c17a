/*
 * Handles exactly one import-state report for the sources TvgSourceObserver loaded at start, then
 * unregisters itself. For every known URL whose status is ENQUEUED or CANCELLED, it queues the TVG
 * import again under the playlist id it was built with. URLs missing from the report are skipped.
 */
package app.playlist.loader;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import ru.bellevio.android.iptv.common.loader.ImportService;

public class TvgWorkObserver implements Observer {

    public final TvgSourceObserver owner;
    public final LiveData liveData;
    public final ImportService importService;
    public final long playlistId;

    public TvgWorkObserver(TvgSourceObserver owner, LiveData liveData, ImportService importService, long playlistId) {
        this.owner = owner;
        this.liveData = liveData;
        this.importService = importService;
        this.playlistId = playlistId;
    }

    @Override
    public void onChanged(Object value) {
        WorkReport report = (WorkReport) value;
        // Removed before the loop, so later reports never reach this observer.
        liveData.removeObserver(this);
        //noinspection DataFlowIssue
        for (TvgSourceObserver.Source source : owner.knownSources) {
            String url = source.url;
            WorkReport.WorkStatus status = report.states.get(url);
            if (status != null) {
                WorkInfo.State state = status.state;
                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.CANCELLED) {
                    importService.enqueueTvgImport(playlistId, url, true);
                }
            }
        }
    }
}
