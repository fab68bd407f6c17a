/*
 * Runs as a WorkManager job that imports a TV-guide source for the current playlist. doWork finds
 * the playlist id and skips sources refreshed in the last hour unless forced. Otherwise it opens
 * the source, either from a local file or through openStream's cache-or-connection path, and wraps
 * it so read progress is published. The first four bytes choose between an archive import and a
 * plain EpgImporter session. Afterwards the source state is saved, the source is added to the
 * repository's source list and its last_updated column is stamped. The tvgImporter field is shared
 * with onStopped, while doWork's finally block releases it.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.factory.Utils;
import app.epg.sync.ArchiveImporter;
import app.epg.sync.DatabaseHelper;
import app.epg.sync.EpgImporter;
import app.epg.sync.EpgRepository;
import app.epg.sync.EpgUpdateNotifier;
import app.tvg.cache.CacheDirectory;
import app.tvg.cache.SourceDao;
import app.tvg.cache.SourceState;
import app.playlist.db.PlaylistPrefs;
import app.stream.ByteReader;
import app.stream.EofStickyInputStream;
import app.stream.InputStreamSource;
import app.stream.ProgressInputStream;
import app.epg.index.IndexHolder;
import app.util.CancelToken;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImportTvgWorker extends Worker implements CancelToken {

    public EpgImporter tvgImporter;
    public int lastProgress = -1;
    /**
     * Orders by state reversed, so under Collections.max the state declared earliest in
     * WorkInfo.State wins. Ties go to the larger finishTime output value; entries without one
     * count as -1 and lose to any finished run.
     */
    public static final Comparator<WorkInfo> workInfoComparator = new Comparator<WorkInfo>() {
        @Override
        public int compare(WorkInfo o1, WorkInfo o2) {
            int result = o2.getState().compareTo(o1.getState());
            if (result == 0) {
                long finishTime1 = o1.getOutputData().getLong("finishTime", -1L);
                Long finishTime2 = o2.getOutputData().getLong("finishTime", -1L);
                return Long.valueOf(finishTime1).compareTo(finishTime2);
            }

            return result;
        }
    };

    /**
     * Returns null for a null or empty list, otherwise the single best entry under
     * workInfoComparator.
     */
    public static WorkInfo latestWorkInfo(List<WorkInfo> workInfoList) {
        return workInfoList == null || workInfoList.isEmpty() ?
                null : Collections.max(workInfoList, workInfoComparator);
    }

    public ImportTvgWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Data input = getInputData();

            // Long.MIN_VALUE means no playlist URL or no matching playlists row; in that case no
            // import is attempted.
            long playlistId = getPlaylistId();
            if (playlistId == Long.MIN_VALUE)
                return Result.failure();

            Context applicationContext = getApplicationContext();

            String url = input.getString("url");
            if (url == null)
                return Result.failure();

            // URLs ending in .rar are rejected outright, because only ZIP archives are detected
            // further down.
            if (url.endsWith(".rar"))
                return Result.failure();

            if (isStopped())
                return Result.failure();

            SourceDao sourceDao = new SourceDao(getApplicationContext());
            SourceState state = sourceDao.findByUrl(url);
            // The force input flag bypasses the one-hour freshness check below.
            boolean force = input.getBoolean("force", false);
            long threshold = System.currentTimeMillis() - 3600_000;
            // only load data if there is no state or it was updated more than an hour ago
            if (state == null || force || state.lastModified < threshold) {
                if (state == null) {
                    // findOrCreate gives a new source a stored state, so its sourceId is usable
                    // for the cache file name and addActualSource.
                    state = sourceDao.findOrCreate(url);
                }

                FilterInputStream in = null;
                try {
                    // lastProgress starts at -1, so this 0 is always published and resets any
                    // displayed progress.
                    publishProgress(0);

                    // Local files are read directly, without downloading
                    if (URLUtil.isFileUrl(url)) {
                        URI uri = new URI(url);
                        File file = new File(uri);
                        // For local files the file's own modification time becomes the source's
                        // lastModified.
                        state.update(file.lastModified());
                        in = new BufferedInputStream(new FileInputStream(file));
                    } else {
                        in = openStream(url, sourceDao, state);
                    }


                    // The listener forwards percentages to publishProgress, which drops repeats of
                    // the last value.
                    ProgressInputStream.ProgressListener listener =
                            new ProgressInputStream.ProgressListener() {
                                @Override
                                public void onProgress(int percent) {
                                    reportProgress(ImportTvgWorker.this, percent);
                                }
                            };
                    in = new ProgressInputStream(in, listener);

                    IndexHolder channelIndex = loadChannelIndex(applicationContext, playlistId);
                    EpgImporter tvgImporter =
                            new EpgImporter(applicationContext, channelIndex, this, 200, 30);

                    if (isStopped())
                        return Result.failure();

                    // The field is set only after the stop check so that onStopped sees the
                    // importer that is actually running; the reference count is raised before use
                    // and dropped by release in the finally block.
                    this.tvgImporter = tvgImporter;
                    tvgImporter.refCount++;

                    // Read first 4 bytes to decide wether it is archive or not
                    in.mark(4);
                    ByteReader reader = new InputStreamSource(in);
                    int lowWord = reader.readUnsignedShort();
                    // The first short is the low half. For example, shorts 0x4b50 then 0x0403 give
                    // (0x0403 << 16) + 0x4b50 = 0x04034b50; the mask keeps the result within 32
                    // unsigned bits.
                    long first4bytes = ((long) reader.readUnsignedShort() << 16)
                            + lowWord & 0xffff_ffffL;
                    in.reset();

                    // 0x04034b50 is the ZIP local file header signature; any other start is
                    // treated as an uncompressed guide.
                    boolean isZipArchive = first4bytes == 0x04034b50;

                    if (isZipArchive) {
                        ArchiveImporter archiveImporter = new ArchiveImporter(tvgImporter, state);
                        archiveImporter.importStream(in);
                    } else {
                        tvgImporter.createSession(state, in).finish();
                    }

                    // The state is saved only after a full import. A thrown exception skips
                    // saving, so the next run sees the old lastModified.
                    sourceDao.saveState(state);
                    addActualSource(state.sourceId);
                    Utils.deleteDuplicateUrls(getApplicationContext(), playlistId);
                    updateLastUpdated(url);

                } finally {
                    // Here tvgImporter names the field, not the local in the try block, so this
                    // releases whatever importer was published for onStopped and then clears it.
                    if (tvgImporter != null) {
                        try {
                            tvgImporter.release();
                        } catch (InterruptedException e) {
                            Log.e("ImportTvgWorker", "Exception when importing tvg", e);
                        }
                        tvgImporter = null;
                    }

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                // Drops the repository's cached lookup after new data is written, then notifies
                // listeners of the update.
                EpgRepository.getInstance(getApplicationContext()).cachedLookup = null;
                EpgUpdateNotifier.notifyUpdate();

                // finishTime in the output is what workInfoComparator uses to rank finished runs.
                return Result.success(new Data.Builder().putString("url",
                    getInputData().getString("url"))
                        .putLong("finishTime", System.currentTimeMillis()).build());
            } else {
                // A fresh source is not re-read, but it is still registered and stamped, and the
                // result carries no finishTime.
                addActualSource(state.sourceId);
                updateLastUpdated(url);
                return Result.success();
            }
        } catch (InterruptedException e) {
            return Result.failure();
        } catch (Exception e) {
            Log.e("ImportTvgWorker", "Exception when importing tvg", e);
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        // Drops queued batches and interrupts the writer thread so a running import ends early.
        // Read once, since the import thread may change the field; it is left for doWork's finally
        // block to release.
        EpgImporter importer = tvgImporter;
        if (importer != null) {
            DatabaseHelper writer = importer.writeQueue;
            if (writer != null) {
                writer.queue.clear();
                writer.thread.interrupt();
            }
        }
    }

    /**
     * Returns the _id of the first playlists row for the current playlist URL. Returns
     * Long.MIN_VALUE when there is no URL, no cursor or no rows.
     */
    public final long getPlaylistId() {
        String playlistUrl = PlaylistPrefs.getInstance(getApplicationContext())
                .getPlaylistUrl();
        if (playlistUrl == null)
            return Long.MIN_VALUE;

        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver()
                    .query(Utils.providerUris.playlistsUri(), new String[]{"_id"},
                            "playlist_url=?", new String[]{playlistUrl}, null);
            if (cursor == null || cursor.getCount() == 0)
                return Long.MIN_VALUE;

            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Builds the name index that matches guide channels to this playlist's channels.
     * Long.MIN_VALUE reads all channels, a negative id reads channels with no playlist, and any
     * other id reads only that playlist's channels.
     */
    public static IndexHolder loadChannelIndex(Context context, long playlistId) {
        String selection = "";
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (playlistId != Long.MIN_VALUE) {
            ArrayList<String> playlistArgs = new ArrayList<>();
            // selection is still empty here, so the first branch of each ternary is the one taken.
            if (playlistId >= 0) {
                String strPlaylistId = String.valueOf(playlistId);
                selection = StringUtils.isBlank(selection) ? "channels.playlist_id=?"
                        : selection + " AND channels.playlist_id=?";
                playlistArgs.add(strPlaylistId);
            } else {
                selection = StringUtils.isBlank(selection) ? "channels.playlist_id IS NULL"
                        : selection + " AND channels.playlist_id IS NULL";
            }
            selectionArgs.addAll(playlistArgs);
        }

        // A blank selection and empty arguments are passed as null, which queries all rows.
        Cursor cursor = context.getContentResolver()
                .query(Utils.providerUris.channelsUri(),
                        new String[]{"tvg_id", "name", "tvg_name"},
                        !StringUtils.isBlank(selection) ? selection : null,
                        selectionArgs.isEmpty() ? null :
                                selectionArgs.toArray(new String[selectionArgs.size()]), null);
        IndexHolder.IndexHolderBuilder builder = IndexHolder.newBuilder();

        // A null cursor yields an empty index rather than an error.
        if (cursor != null) {
            try {
                int colTvgId = cursor.getColumnIndex("tvg_id");
                int colName = cursor.getColumnIndex("name");
                int colTvgName = cursor.getColumnIndex("tvg_name");
                cursor.moveToPosition(-1);
                long sourceId = IndexHolder.ZERO;
                // Each row registers tvg_id as an id and both name and tvg_name as names, all
                // under IndexHolder.ZERO.
                while (cursor.moveToNext()) {
                    String tvgId = cursor.getString(colTvgId);
                    builder.updater.id(tvgId, sourceId);
                    String name = cursor.getString(colName);
                    builder.updater.put(name, sourceId);
                    String tvgName = cursor.getString(colTvgName);
                    builder.updater.put(tvgName, sourceId);
                }
            } finally {
                cursor.close();
            }
        }

        // The index is built from the updater's owner once all rows are added, even when none were
        // read.
        return new IndexHolder(builder.updater.owner);
    }

    /**
     * Static bridge used by the anonymous progress listener.
     */
    public static void reportProgress(ImportTvgWorker worker, int progress) {
        worker.publishProgress(progress);
    }

    /**
     * Identical consecutive values are dropped, so each percentage is sent to WorkManager once,
     * tagged with the job's url.
     */
    public final void publishProgress(int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            setProgressAsync(new Data.Builder()
                    .putInt("progress", progress)
                    .putString("url", getInputData().getString("url")).build());
        }
    }

    /**
     * Prefers a cached copy named by sourceId in the cache directory, downloaded only when the
     * remote copy is newer than state.lastModified. Any failure on that path, including a missing
     * cache directory, falls through to a direct connection.
     */
    public final BufferedInputStream openStream(String url, SourceDao sourceDao, SourceState state)
            throws IOException, URISyntaxException {
        URL tvgUrl = Utils.toEncodedUrl(url);

        try {
            CacheDirectory cacheDirectory = sourceDao.cacheDirectory;
            File file;
            if (cacheDirectory.cacheDir == null) {
                file = null;
            } else {
                file = new File(cacheDirectory.cacheDir, String.valueOf(state.sourceId));
            }
            if (file != null) {
                long lastModified = FileUtils.downloadIfModified(file, tvgUrl,
                        state.lastModified, this);
                // The state takes the modification time reported by the download, so the next run
                // can skip an unchanged source.
                state.update(lastModified);
                return new BufferedInputStream(new FileInputStream(file));
            }

        } catch (Exception e) {
            // fall back to a direct connection
        }

        URLConnection connection = FileUtils.openConnection(tvgUrl);
        connection.connect();
        // On the direct path the connection's Last-Modified value is stored instead.
        state.update(connection.getLastModified());
        return new BufferedInputStream(new EofStickyInputStream(connection.getInputStream()));
    }

    /**
     * Adds the source to those that programmes are read from, after the ones already there.
     */
    public final void addActualSource(long sourceId) {
        EpgRepository repository = EpgRepository.getInstance(getApplicationContext());
        // The repository lock makes the check and the array replacement one step against
        // concurrent workers.
        synchronized (repository) {
            long[] ids = repository.sourceIds;
            for (long id : ids) {
                if (id == sourceId)
                    return;
            }
            // The array is copied, never changed in place. For example, [3, 5] with sourceId 7
            // becomes [3, 5, 7], while sourceId 5 returns early.
            long[] newIds = Arrays.copyOf(ids, ids.length + 1);
            newIds[ids.length] = sourceId;
            repository.setSources(newIds);
        }
    }

    public final void updateLastUpdated(String url) {
        ContentValues values = new ContentValues();
        values.put("last_updated", System.currentTimeMillis());
        // Stamps every tvg source row with this URL; when no row matches, nothing changes.
        getApplicationContext().getContentResolver().update(Utils.providerUris.tvgSourcesUri(),
            values, "url=?", new String[]{url});
    }
}
