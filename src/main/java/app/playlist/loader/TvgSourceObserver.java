/*
 * Reacts to content change notifications by keeping a set of EPG sources in step with the
 * provider. Each change reruns the source query and works out which URLs were added and which
 * vanished. Vanished sources are removed from EpgRepository's source id list, and imports are
 * queued for new URLs when the stored playlist resolves to a row. All querying and every write of
 * knownSources run on one single-thread executor, so the constructor's initial load finishes
 * before any change is processed. After that load, a TvgWorkObserver is registered on the main
 * thread to re-queue stalled imports once.
 */
package app.playlist.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import app.epg.sync.EpgRepository;
import app.playlist.db.PlaylistPrefs;
import app.core.factory.Utils;
import app.core.util.MainThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.bellevio.android.iptv.common.loader.ImportService;

public class TvgSourceObserver extends ContentObserver {

    public final static String tag = TvgSourceObserver.class.getSimpleName();
    /**
     * querySources reads each of these columns by name; a missing one throws inside its try block
     * and is handled like any failed query.
     */
    public static final String[] SOURCE_COLUMNS = new String[]{"_id", "url", "playlist_id"};
    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Result of the latest query, null until the constructor's task runs. querySources treats null
     * as a first run: every matching row counts as added and none as removed. TvgWorkObserver also
     * reads it, on the main thread.
     */
    public Set<Source> knownSources;

    /**
     * playlistIdFilter is Long.MIN_VALUE when no stored playlist URL matched a playlist row.
     * addedUrls only holds URLs whose playlist id is null or equal to that filter.
     */
    public static class SyncResult {
        public final long playlistIdFilter;
        public final List<String> addedUrls;
        public final List<Source> removedSources;
        public final Set<Source> sources;

        public SyncResult(long playlistIdFilter, Set<Source> sources, List<String> addedUrls, List<Source> removedSources) {
            this.playlistIdFilter = playlistIdFilter;
            this.sources = sources;
            this.addedUrls = addedUrls;
            this.removedSources = removedSources;
        }
    }

    public static class Source {
        public final String url;
        public final Long playlistId;

        public Source(long id, String url, Long playlistId) {
            this.url = url;
            this.playlistId = playlistId;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            Source source = (Source) obj;
            return url.equals(source.url) && Utils.equalsNullSafe(playlistId, source.playlistId);
        }

        @Override
        public int hashCode() {
            // The long is cast to int before multiplying. For example, playlist id 5 gives 65 plus
            // the URL's hash, and a null id adds nothing.
            return (int) (playlistId != null ? playlistId : 0L) * 13 + url.hashCode();
        }

        @NonNull
        @Override
        public String toString() {
            return url + (playlistId != null ? "|" + playlistId : "");
        }
    }

    public TvgSourceObserver(Context context) {
        // new Handler() binds to the Looper of the constructing thread, which must have one.
        // onChange is delivered there and only hands work to the executor.
        super(new Handler());
        this.context = context;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // This first result only seeds knownSources; its addedUrls are not enqueued. The
                // one-time observer re-queues imports reported as ENQUEUED or CANCELLED instead.
                SyncResult sync = querySources();
                knownSources = sync.sources;

                TvgSourceObserver.this.setupOneTimeObserver(sync.playlistIdFilter);
            }
        });
    }

    @Override
    public void onChange(boolean selfChange) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                SyncResult sync = syncSources();
                // Without a resolved playlist id there is nothing to queue imports under, so new
                // URLs are skipped here. Removals already happened inside syncSources.
                if (sync.playlistIdFilter != Long.MIN_VALUE) {
                    ImportService importService = ImportService.getInstance(context);
                    for (String newTvg : sync.addedUrls) {
                        importService.enqueueTvgImport(sync.playlistIdFilter, newTvg, false);
                    }
                }
            }
        });
    }

    /**
     * Registers a TvgWorkObserver, which removes itself after the first import report. LiveData
     * takes observers only on the main thread, so the registration is posted there.
     */
    private void setupOneTimeObserver(final long playlistId) {
        if (playlistId != Long.MIN_VALUE) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ImportService importService = ImportService.getInstance(context);
                    LiveData<WorkReport> liveData = importService.observeImportState();
                    liveData.observeForever(new TvgWorkObserver(TvgSourceObserver.this, liveData, importService, playlistId));
                }
            });
        }
    }

    /**
     * Queries, replaces knownSources, then drops each vanished source's repository id from the
     * source id array. Example: ids {3, 7, 9} with 7 at index 1 copy {3}, then copy {9} into index
     * 1, giving {3, 9}. If the match is the last element, only the first copy runs. An id absent
     * from the array leaves it unchanged.
     */
    public final SyncResult syncSources() {
        SyncResult sync = querySources();
        knownSources = sync.sources;

        // remove old sources
        for (Source removed : sync.removedSources) {
            EpgRepository epgRepository = EpgRepository.getInstance(context);
            long sourceId = EpgRepository.getOrCreateSourceId(epgRepository.resolver, removed.url);
            long[] ids = epgRepository.sourceIds;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == sourceId) {
                    long[] newIds = new long[ids.length - 1];
                    System.arraycopy(ids, 0, newIds, 0, i);
                    if (i < newIds.length) {
                        System.arraycopy(ids, i + 1, newIds, i, newIds.length - i);
                    }
                    epgRepository.setSources(newIds);
                    break;
                }
            }
        }
        return sync;
    }

    /**
     * Returns the diff against knownSources without writing any field. The caller decides whether
     * to adopt the new set.
     */
    public final SyncResult querySources() {
        long playlistIdFilter = Long.MIN_VALUE;
        String playlistUrlFilter = PlaylistPrefs.getInstance(context).getPlaylistUrl();
        if (playlistUrlFilter != null) {
            // Get playlist id for given url
            Cursor cursor = null;
            try {
                // Only playlists with update_time above zero match. With several rows the first is
                // used; with none the filter stays Long.MIN_VALUE.
                cursor = context.getContentResolver().query(Utils.providerUris.playlistsUri(),
                        new String[]{"_id"},
                        "playlist_url=? AND update_time >0",
                        new String[]{playlistUrlFilter},
                        null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    playlistIdFilter = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        List<String> addedUrls = new ArrayList<>();
        HashSet<Source> sources = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = Utils.querySources(context, playlistIdFilter, SOURCE_COLUMNS);
            if (cursor != null && cursor.getCount() > 0) {
                int idCol = cursor.getColumnIndexOrThrow("_id");
                int urlCol = cursor.getColumnIndexOrThrow("url");
                int playlistIdCol = cursor.getColumnIndexOrThrow("playlist_id");

                while (cursor.moveToNext()) {
                    Source source = new Source(cursor.getLong(idCol), (cursor.getString(urlCol)),
                            cursor.isNull(playlistIdCol) ? null : cursor.getLong(playlistIdCol));
                    sources.add(source);

                    // Short-circuiting means the Long is unboxed only when non-null, so this
                    // compares values. On the first run knownSources is null and every row in
                    // scope is added.
                    if ((source.playlistId == null || source.playlistId == playlistIdFilter)
                            && (knownSources == null || !knownSources.contains(source))) {
                        addedUrls.add(source.url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error synchronizing sources", e);
            // The known sources are kept, so a failed query removes none of them.
            if (knownSources != null)
                sources.addAll(knownSources);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Check knownSources to skip the initial query execution
        List<Source> removedSources;
        if (knownSources != null) {
            // Example: known {a|1, b|1} and current {a|1} give removedSources [b|1]. After a
            // failed query, current already contains every known source, so the list is empty.
            removedSources = new ArrayList<>(knownSources);
            removedSources.removeAll(sources);
        } else {
            removedSources = Collections.emptyList();
        }

        return new SyncResult(playlistIdFilter, sources, addedUrls, removedSources);
    }
}
