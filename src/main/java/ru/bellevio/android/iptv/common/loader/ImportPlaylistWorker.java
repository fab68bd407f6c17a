/*
 * Imports one playlist into the channel provider as background work. It opens the source (asset,
 * content URI, local file or network URL), parses it, and inside one database transaction replaces
 * that playlist's channel rows and records the update time. The import is skipped while the last
 * update is younger than the configured period and channels exist. A failure becomes success when
 * stored channels remain, and otherwise a failure carrying a localized errorMessage. After a save
 * or a skip, ImportService is told so it can queue guide imports. cachedCount and cachedUpdateTime
 * hold provider lookups, with -1 meaning not yet read.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.tvg.query.SelectionBuilder;
import app.core.StringIds;
import app.core.image.IconResolver;
import app.core.util.AppPrefs;
import app.core.util.CollationUtils;
import app.tvg.playlist.SourceKey;
import app.playlist.ChannelInfo;
import app.playlist.ParsedPlaylist;
import app.playlist.m3u.PlaylistParseException;

import app.util.CancelToken;
import app.util.FileUtils;
import app.util.StringUtils;

import app.core.factory.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import ru.bellevio.android.iptv.common.provider.IptvProvider;

public class ImportPlaylistWorker extends Worker implements CancelToken {
    /**
     * Channel count of this playlist; -1 means not queried yet, and countChannels fills it once
     * and never resets it.
     */
    public int cachedCount = -1;
    /**
     * Last update time in milliseconds; -1 means unread, and saveUpdateTime also sets it.
     */
    public long cachedUpdateTime = -1;

    /**
     * Builds the success output with the keys playlistId and restored; failureResult computes
     * restored, and the import paths pass false.
     */
    public static Data createResultData(long playlistId, boolean restored) {
        return new Data.Builder()
                .putLong("playlistId", playlistId)
                .putBoolean("restored", restored)
                .build();
    }

    /**
     * Counts rows by querying only the _id column of the channels URI, filtered to the input
     * playlist; a null cursor counts as 0, and that 0 is cached too.
     */
    public final int countChannels() {
        if (cachedCount < 0) {
            Data data = getInputData();
            long playlistId = data.getLong("playlistId", Long.MIN_VALUE);

            SelectionBuilder builder = new SelectionBuilder();
            Utils.addPlaylistIdFilter(builder, playlistId);

            ContentResolver cr = getApplicationContext().getContentResolver();
            Uri uri = Utils.providerUris.channelsUri();
            Cursor c = cr.query(uri, new String[]{"_id"}, builder.getSelection(), builder.getArgs(), null);
            int count = 0;
            if (c != null) {
                count = c.getCount();
                c.close();
            }
            cachedCount = count;
        }
        return cachedCount;
    }

    /**
     * Reads update_time from the playlist's row. A null cursor or a missing row gives 0, which is
     * cached and, being non-negative, never queried again; 0 also makes the playlist look stale in
     * doWork.
     */
    public final long loadUpdateTime() {
        if (cachedUpdateTime < 0) {
            Data data = getInputData();
            long playlistId = data.getLong("playlistId", Long.MIN_VALUE);

            Uri uri = Utils.providerUris.playlistUri(playlistId);
            ContentResolver cr = getApplicationContext().getContentResolver();
            Cursor c = cr.query(uri, new String[]{ "update_time" }, null, null, null);

            long updateTime = 0;
            if (c != null && c.moveToFirst()) {
                updateTime = c.getLong(c.getColumnIndex("update_time"));
            }
            if (c != null) {
                c.close();
            }

            cachedUpdateTime = updateTime;
        }
        return cachedUpdateTime;
    }

    /**
     * The cache is set first, so later loadUpdateTime calls return this value even when the input
     * has no playlistId; the provider row is written only for a real id.
     */
    public final void saveUpdateTime(long updateTime) {
        cachedUpdateTime = updateTime;

        Data data = getInputData();
        long playlistId = data.getLong("playlistId", Long.MIN_VALUE);
        if (playlistId == Long.MIN_VALUE) {
            return;
        }

        Uri uri = Utils.providerUris.playlistUri(playlistId);

        ContentValues contentValues = new ContentValues();
        contentValues.put("update_time", updateTime);
        getApplicationContext().getContentResolver().update(uri, contentValues, null, null);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Progress starts at 0. The finally block of the import try reports 100, but the early
        // returns before that try leave progress at 0.
        setProgressAsync(new Data.Builder().putInt("progress", 0).build());
        Data data = getInputData();

        boolean forced = data.getBoolean("forced", false);
        long playlistId = data.getLong("playlistId", Long.MIN_VALUE);
        String playlistUrl = data.getString("playlistUrl");
        if (playlistId == Long.MIN_VALUE || playlistUrl == null) {
            return Result.failure();
        }

        BufferedInputStream is = null;
        boolean updateNeeded = !forced;
        if (forced || playlistId == Long.MIN_VALUE) {
            updateNeeded = true;
        } else {
            // Staleness is measured in milliseconds: with update_time 1,000,000 and a period of
            // 3,600,000, the playlist needs updating once the clock passes 4,600,000. A
            // never-saved time of 0 is stale for any period smaller than the current time.
            long updateTime = loadUpdateTime();
            long period = AppPrefs.getInstance(context).getPlaylistUpdatePeriod();
            updateNeeded = updateTime + period < System.currentTimeMillis();
        }
        // Fresh and non-empty: nothing is downloaded, but guide imports are still requested with
        // forced false, so existing guide work is kept.
        if (!updateNeeded && countChannels() > 0){
            ImportService.getInstance(getApplicationContext()).onPlaylistChanged(playlistId, playlistUrl, false);
            return Result.success(createResultData(playlistId, false));
        }

        try {
            is = openStream(playlistUrl);

            ParsedPlaylist parsedPlaylist = parsePlaylist(is);

            // A stop during parsing returns before any channel row is touched.
            if (isStopped()) {
                return Result.failure();
            }

            ContentResolver cr = context.getContentResolver();
            ContentProviderClient client = cr.acquireContentProviderClient(IptvProvider.authority);
            // The delete, the bulk insert and the update-time write in saveChannels and
            // saveUpdateTime run between beginTransaction and endTransaction; without
            // setTransactionSuccessful, endTransaction rolls them back.
            SQLiteDatabase database = IptvProvider.beginTransaction(client);

            ImportResult result;
            try {
                result = saveChannels(parsedPlaylist, playlistId);
                saveUpdateTime(System.currentTimeMillis());

                // Stopped after writing: returning here skips setTransactionSuccessful, so the
                // finally block discards the new rows and the old channels stay.
                if (isStopped()) {
                    return Result.failure();
                }

                database.setTransactionSuccessful();
            }
            catch (Exception e) {
                // Save errors go to failureResult, while the finally block still ends the
                // transaction and releases the provider client.
                return failureResult(e);
            }
            finally {
                database.endTransaction();
                client.release();
            }

            // Reached only after a committed save; forced true makes the guide imports replace any
            // queued or running ones.
            ImportService.getInstance(context).onPlaylistChanged(playlistId, playlistUrl, true);

            return Result.success(createResultData(result.playlistId, result.restored));
        }
        catch (PlaylistParseException e) {
            return failureResult(e);
        }
        catch (Exception e) {
            return failureResult(e);
        }
        catch (Throwable throwable) {
            // Throwables that are not Exceptions are wrapped so that failureResult can take them.
            return failureResult(new RuntimeException(throwable));
        }
        finally {
            setProgressAsync(new Data.Builder().putInt("progress", 100).build());
            // The stream opened for parsing is closed on every path out of the try, and a close
            // error is ignored.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    @NonNull
    public final Result failureResult(Exception e) {
        Data data = getInputData();

        long playlistId = data.getLong("playlistId", Long.MIN_VALUE);
        if (playlistId != Long.MIN_VALUE && countChannels() > 0) {
            boolean forced = data.getBoolean("forced", false);
            boolean restored = forced || loadUpdateTime() == 0;
            return Result.success(createResultData(playlistId, restored));
        }

        Data.Builder builder = new Data.Builder();

        String playlistUrl = getInputData().getString("playlistUrl");
        builder.putString("playlistUrl", playlistUrl);

        String prefix = getApplicationContext().getString(StringIds.failed_to_load_channels) + ":\n";
        String errorMessage;

        // Local paths and asset URLs are explained by the root cause of the error; asset URLs lose
        // their prefix so the message shows the asset path.
        if (Utils.isNonUrl(playlistUrl)) {
            errorMessage = prefix + errorMessage(e, playlistUrl);
        }
        else if (Utils.isAssetUrl(playlistUrl)) {
            playlistUrl = Utils.stripAssetPrefix(playlistUrl);
            errorMessage = prefix + errorMessage(e, playlistUrl);
        }
        else if (e instanceof MalformedURLException || e instanceof URISyntaxException) {
            errorMessage = prefix + String.format(getApplicationContext().getString(StringIds.invalid_address), playlistUrl);
        }
        else if (e instanceof FileNotFoundException) {
            errorMessage = prefix + String.format(getApplicationContext().getString(StringIds.file_not_found_on_server), playlistUrl);
        }
        else if (e instanceof PlaylistParseException) {
            errorMessage = prefix + getApplicationContext().getString(StringIds.invalid_file_format);
        }
        else {
            errorMessage = prefix + getApplicationContext().getString(StringIds.server_connection_error);
        }

        builder.putString("errorMessage", errorMessage);

        return Result.failure(builder.build());
    }

    public ParsedPlaylist parsePlaylist(
            BufferedInputStream inputStream) throws IOException, PlaylistParseException {
        // Passes the worker itself as the CancelToken argument, together with the app's
        // IconResolver.
        return Utils.parsePlaylist(inputStream,
                IconResolver.getInstance(getApplicationContext()), this);
    }

    @Override
    public void onStopped() {}

    /**
     * Result of saveChannels: the playlist id written and a restored flag, which saveChannels
     * always sets to false.
     */
    public static class ImportResult {
        public final long playlistId;
        public final boolean restored;

        public ImportResult(long playlistId, boolean restored) {
            this.playlistId = playlistId;
            this.restored = restored;
        }
    }

    public ImportPlaylistWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Replaces all channel rows of the playlist with the parsed ones, then brings the playlist's
     * guide source URLs in line with the merged URL list. The resolver calls run inside the
     * transaction that doWork opened.
     */
    public ImportResult saveChannels(ParsedPlaylist parsedPlaylist, long playlistId) {
        Data data = getInputData();
        ContentResolver cr = getApplicationContext().getContentResolver();
        Uri uri = Utils.providerUris.channelsUri();

        ChannelInfo[] channels = parsedPlaylist.getChannels();
        // One ContentValues per channel, in parse order, so values matches channels index for
        // index.
        ContentValues[] values = new ContentValues[channels.length];
        for (int i = 0; i < channels.length; i++) {
            ChannelInfo channelInfo = channels[i];

            ContentValues contentValues = new ContentValues();
            contentValues.put("url", channelInfo.getUrl());
            contentValues.put("number", channelInfo.getNumber());
            contentValues.put("name", channelInfo.getName());
            contentValues.put("category", channelInfo.getGroup());
            contentValues.put("logo", channelInfo.getIcon());
            contentValues.put("tvg_id", channelInfo.getTvgId());
            contentValues.put("tvg_name", channelInfo.getTvgName());
            contentValues.put("tvg_shift", channelInfo.getTvgShift());
            // Collation sort key of the name, stored next to the raw name.
            contentValues.put("normalized_name", CollationUtils.sortKey(channelInfo.getName()));
            contentValues.put("http_user_agent", channelInfo.getHttpUserAgent());

            SourceKey catchup = channelInfo.getCatchup();
            // Catchup columns are set only when the channel has catchup info; otherwise they are
            // left out of the row.
            if (catchup != null) {
                contentValues.put("catchup_type", catchup.type.code);
                contentValues.put("catchup_template", catchup.template);
                contentValues.put("catchup_days", catchup.days);
            }

            // A negative id leaves playlist_id unset in the row.
            if (playlistId >= 0) {
                contentValues.put("playlist_id", playlistId);
            }
            values[i] = contentValues;
        }

        // Guide URLs passed in the input as tvgUrls are merged with those the playlist declares;
        // missing input counts as an empty list.
        String[] urls = data.getStringArray("tvgUrls");
        if (urls == null) {
            urls = StringUtils.EMPTY;
        }
        urls = StringUtils.mergeUnique(parsedPlaylist.getEpgUrls(), urls);

        SelectionBuilder builder = new SelectionBuilder();
        Utils.addPlaylistIdFilter(builder, playlistId);
        // Deleting before inserting makes a re-import replace the playlist's channels instead of
        // adding duplicates.
        cr.delete(uri, builder.getSelection(), builder.getArgs());

        cr.bulkInsert(uri, values);

        long inputPlaylistId = data.getLong("playlistId", Long.MIN_VALUE);
        builder = new SelectionBuilder();
        // Selects the current type 1 sources of this playlist for comparison.
        builder.addCondition("type=?");
        builder.args.add(String.valueOf(1));
        Utils.addNonDefaultPlaylistIdFilter(builder, inputPlaylistId);

        String[] currentUrls = Utils.queryUrls(getApplicationContext(),
                builder.getSelection(), builder.getArgs());
        // Arrays.equals also compares order, so the same URLs in a different order still trigger
        // replacePlaylistUrls; identical lists skip the write.
        if (!Arrays.equals(currentUrls, urls)) {
            Utils.replacePlaylistUrls(getApplicationContext(), urls, inputPlaylistId);
        }

        return new ImportResult(playlistId, false);
    }

    /**
     * Maps the root cause, not the wrapper, to a message that names the file; any other cause
     * shows its toString, such as its class name and message.
     */
    public final String errorMessage(Exception e, String file) {
        Throwable cause = Utils.getRootCause(e);
        if (cause instanceof FileNotFoundException) {
            return String.format(getApplicationContext().getString(StringIds.file_not_found), file);
        }
        if (cause instanceof SecurityException) {
            return String.format(getApplicationContext().getString(StringIds.cannot_open_file), file);
        }
        if (cause instanceof PlaylistParseException) {
            return getApplicationContext().getString(StringIds.invalid_file_format);
        }
        return cause.toString();
    }

    /**
     * Checks run in order and the first match decides: asset URLs open from the app's assets,
     * content URIs through the resolver, non-URLs as local file paths, and everything else as an
     * encoded network URL.
     */
    public final BufferedInputStream openStream(String url) throws IOException, URISyntaxException {
        if (Utils.isAssetUrl(url)) {
            return new BufferedInputStream(getApplicationContext().getResources()
                            .getAssets().open(Utils.stripAssetPrefix(url)));
        }
        else if (URLUtil.isContentUrl(url)) {
            return new BufferedInputStream(getApplicationContext().getContentResolver()
                    .openInputStream(Uri.parse(url)));
        }
        else if (Utils.isNonUrl(url)) {
            return new BufferedInputStream(new FileInputStream(url));
        }
        else {
            return FileUtils.openUrl(Utils.toEncodedUrl(url));
        }
    }
}
