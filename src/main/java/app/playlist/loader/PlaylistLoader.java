/*
 * Loads one playlist's channels into the content provider on a background thread, reusing the
 * stored channels when they are recent enough. loadInBackground either returns early from the
 * cache, or opens the playlist through openStream and parses it. In the second case it replaces
 * the playlist's channels and EPG URLs via saveChannels inside one provider transaction and
 * records the update time. Both paths end in enqueueImport, which notifies ImportService and
 * removes duplicate URLs. Failures go to buildErrorResult, which falls back to the cached channels
 * when there are any; cachedUpdateTime and cachedCount are read once per loader and shared by both
 * steps.
 */
package app.playlist.loader;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import app.core.StringIds;
import app.core.factory.Utils;
import app.core.image.IconResolver;
import app.core.util.AppPrefs;
import app.core.util.CollationUtils;
import app.playlist.ChannelInfo;
import app.playlist.ParsedPlaylist;
import app.playlist.m3u.PlaylistParseException;
import app.tvg.playlist.SourceKey;
import app.tvg.query.SelectionBuilder;
import app.util.CancelToken;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import ru.bellevio.android.iptv.common.loader.ImportService;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.provider.IptvProvider;

public class PlaylistLoader extends DataLoader {
    public final Playlist playlist;

    /**
     * When true the cache check is skipped so the playlist is always read again, and a later
     * failure sets showError.
     */
    public boolean forceReload;

    public final String tag = PlaylistLoader.class.getSimpleName();

    public PlaylistLoader(Context context, PlaylistListener listener, Playlist playlist) {
        super(context);
        this.listener = listener;
        this.playlist = playlist;
    }

    /**
     * Receives results through DataLoader's onStartLoading and deliverResult; when null, results
     * are dropped.
     */
    public PlaylistListener listener;

    @Nullable
    @Override
    public Object loadInBackground() {
        long playlistId = playlist.id;
        String playlistUrl = playlist.url;

        if (!forceReload) {
            boolean outdated = true;
            // Long.MIN_VALUE marks a playlist without a stored row, which always counts as
            // outdated.
            if (playlistId != Long.MIN_VALUE) {
                long updateTime = getCachedUpdateTime();
                // Fresh while update time plus period reaches now. Example: an update time of
                // 1,000,000 ms and a period of 3,600,000 ms stay fresh until 4,600,000 ms.
                if (AppPrefs.getInstance(getContext()).getPlaylistUpdatePeriod() + updateTime
                        >= System.currentTimeMillis()) {
                    outdated = false;
                }
            }
            // A fresh playlist with no stored channels is still read; otherwise the import is
            // queued with changed false and no stream is opened.
            if (!outdated && getCachedCount() > 0) {
                return enqueueImport(playlistId, playlistUrl, new CacheStatus(playlist.id, false), false);
            }
        }

        BufferedInputStream in = null;
        try {
            in = openStream(playlistUrl);
            ParsedPlaylist parsedPlaylist = parsePlaylist(in);

            // A cancel during parsing returns before any channel is written, with no error text,
            // so DataLoader treats it as a success.
            if (isLoadInBackgroundCanceled()) {
                return (new LoadResult<CacheStatus, String>(
                        new CacheStatus(playlist.id, false),
                        null));
            }

            ContentProviderClient client =
                    getContext().getContentResolver().acquireContentProviderClient(
                            IptvProvider.authority);
            // The delete, bulk insert and update-time write below run while this transaction is
            // open, and the client is released only after it ends.
            SQLiteDatabase db = IptvProvider.beginTransaction(client);

            CacheStatus status = null;
            Exception saveError = null;

            try {
                status = saveChannels(parsedPlaylist, playlistId);

                // Also sets cachedUpdateTime in memory, and that value stays set even if the
                // transaction rolls back.
                setCachedUpdateTime(System.currentTimeMillis());
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The finally block still runs and ends the transaction without marking it
                // successful, so the channel changes roll back before the error result counts
                // the stored channels.
                saveError = e;
            } finally {
                db.endTransaction();
                client.release();
            }
            if (saveError != null) {
                return buildErrorResult(saveError);
            }

            // changed is true because the playlist was read again.
            return enqueueImport(playlistId, playlistUrl, status, true);

        } catch (Exception e) {
            return buildErrorResult(e);
        } catch (Throwable t) {
            // Errors and other throwables that are not Exceptions are wrapped so buildErrorResult
            // gets an Exception.
            return buildErrorResult(new RuntimeException(t));
        } finally {
            // Close failures are ignored so they cannot replace the result already chosen.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {

                }
            }
        }
    }

    public final LoadResult<CacheStatus, String> enqueueImport(
            long playlistId,
            String playlistUrl,
            CacheStatus status,
            boolean changed) {
        // Tells the import service whether the channel list was rewritten, then clears duplicate
        // URLs for this playlist id, on both the cached and the reloaded path.
        ImportService.getInstance(getContext()).onPlaylistChanged(
                playlistId, playlistUrl, changed);
        Utils.deleteDuplicateUrls(getContext(), playlistId);
        return new LoadResult<>(status, null);
    }

    public ParsedPlaylist parsePlaylist(BufferedInputStream in) throws IOException {
        // The token lets the parser poll for loader cancellation and stop early.
        return Utils.parsePlaylist(
                in,
                IconResolver.getInstance(getContext()),
                new CancelToken() {
                    @Override
                    public boolean isStopped() {
                        return PlaylistLoader.this.isLoadInBackgroundCanceled();
                    }
                });
    }

    public CacheStatus saveChannels(ParsedPlaylist parsedPlaylist, long playlistId) {
        final ContentResolver resolver = getContext().getContentResolver();
        final Uri channelsUri = Utils.providerUris.channelsUri();

        ChannelInfo[] channels = parsedPlaylist.getChannels();
        // One ContentValues per parsed channel, in playlist order, for a single bulkInsert.
        ContentValues[] values = new ContentValues[channels.length];

        for (int i = 0; i < channels.length; i++) {
            ChannelInfo info = channels[i];
            ContentValues v = new ContentValues();
            v.put("url", info.getUrl());
            v.put("number", info.getNumber());
            v.put("name", info.getName());
            v.put("category", info.getGroup());
            v.put("logo", info.getIcon());
            v.put("tvg_id", info.getTvgId());
            v.put("tvg_name", info.getTvgName());
            v.put("tvg_shift", info.getTvgShift());
            v.put("normalized_name", CollationUtils.sortKey(info.getName()));
            v.put("http_user_agent", info.getHttpUserAgent());

            SourceKey catchup = info.getCatchup();
            // Catch-up columns are written only for channels that have a catch-up key.
            if (catchup != null) {
                v.put("catchup_type", catchup.type.code);
                v.put("catchup_template", catchup.template);
                v.put("catchup_days", catchup.days);
            }

            // A negative id leaves playlist_id unset, so those rows are stored without a playlist
            // link.
            if (playlistId >= 0) {
                v.put("playlist_id", playlistId);
            }

            values[i] = v;
        }

        String[] parsedUrls = parsedPlaylist.getEpgUrls();
        String[] aliases = playlist.aliases;
        // A null aliases array is replaced by StringUtils.EMPTY before merging with the file's EPG
        // URLs.
        String[] urls = StringUtils.mergeUnique(parsedUrls, aliases == null ? StringUtils.EMPTY : aliases);

        SelectionBuilder b = new SelectionBuilder();
        Utils.addPlaylistIdFilter(b, playlistId);

        // Every stored channel matching this playlist's filter is deleted before the new set is
        // inserted, so afterwards only the parsed channels remain for it.
        resolver.delete(channelsUri, b.getSelection(), b.getArgs());
        resolver.bulkInsert(channelsUri, values);

        long playlist_id = playlist.id;
        SelectionBuilder builder = new SelectionBuilder();
        // Reads the stored type 1 URLs for this playlist. Arrays.equals compares order as well as
        // content, so a reordered list is also rewritten.
        String type = String.valueOf(1);
        builder.addCondition("type=?");
        builder.args.add(type);
        Utils.addNonDefaultPlaylistIdFilter(builder, playlist_id);

        String[] oldUrls = Utils.queryUrls(
                getContext(),
                builder.getSelection(),
                builder.getArgs());

        if (!Arrays.equals(oldUrls, urls)) {
            Utils.replacePlaylistUrls(getContext(), urls, playlist_id);
        }

        // showError is false because the save succeeded.
        return new CacheStatus(playlistId, false);
    }

    public final BufferedInputStream openStream(String playlistUrl)
            throws IOException, URISyntaxException {
        BufferedInputStream in;
        // Asset URLs open from the app's assets with their prefix stripped, and content URIs open
        // through the resolver. Anything Utils.isNonUrl accepts opens as a local file path, and
        // the rest is encoded and opened over the network.
        if (Utils.isAssetUrl(playlistUrl)) {
            in = new BufferedInputStream(
                    getContext().getResources().getAssets().open(Utils.stripAssetPrefix(playlistUrl)));
        } else if (URLUtil.isContentUrl(playlistUrl)) {
            ContentResolver resolver = getContext().getContentResolver();
            in = new BufferedInputStream(resolver.openInputStream(Uri.parse(playlistUrl)));
        } else if (Utils.isNonUrl(playlistUrl)) {
            in = new BufferedInputStream(new FileInputStream(playlistUrl));
        } else {
            in = FileUtils.openUrl(Utils.toEncodedUrl(playlistUrl));
        }
        return in;
    }

    /**
     * Outcome passed to PlaylistListener.onLoaded. buildErrorResult sets showError when a load
     * failed but cached channels remain and either a reload was forced or no update time was ever
     * stored.
     */
    public static class CacheStatus {
        public final long playlistId;
        public final boolean showError;

        public CacheStatus(long playlistId, boolean showError) {
            this.playlistId = playlistId;
            this.showError = showError;
        }
    }

    public interface PlaylistListener {
        void onLoaded(CacheStatus result);

        void onError(String errorMessage);
    }

    public final long getCachedUpdateTime() {
        // -1 means not yet read; a missing row or null cursor leaves 0, which buildErrorResult
        // takes as never updated.
        if (cachedUpdateTime < 0) {
            long id = playlist.id;
            Uri uri = Utils.providerUris.playlistUri(id);

            long time = 0;
            Cursor c = getContext().getContentResolver().query(
                    uri,
                    new String[]{
                            "update_time"},
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst())
                    time = c.getLong(c.getColumnIndex("update_time"));
            }

            if (c != null) c.close();

            cachedUpdateTime = time;
        }

        return cachedUpdateTime;
    }

    /**
     * Both caches live as long as the loader, with -1 meaning not yet queried.
     */
    public long cachedUpdateTime = -1;

    /**
     * Never refreshed after saveChannels; buildErrorResult reads it after a failed save, once the
     * rollback has restored the earlier channels.
     */
    public int cachedCount = -1;

    public final LoadResult<CacheStatus, String> buildErrorResult(Exception exception) {
        Context context = getContext();
        String url = playlist.url;
        String text = context.getString(StringIds.failed_to_load_channels) + ":\n";

        long playlistId = playlist.id;
        // With cached channels the error text is dropped and a success-shaped result is returned,
        // so the listener gets onLoaded with the old channels. showError is true on a forced
        // reload or when no update time was ever stored.
        if (playlistId != Long.MIN_VALUE && getCachedCount() > 0) {
            boolean forceReload = this.forceReload;
            return new LoadResult<>(
                    new CacheStatus(playlistId, forceReload || getCachedUpdateTime() == 0),
                    null);
        } else {
            // Local files and assets get messages from the root cause, while network URLs are
            // classed by the exception itself.
            if (Utils.isNonUrl(url)) {
                text += getErrorMessage(exception, url);
            } else if (Utils.isAssetUrl(url)) {
                url = Utils.stripAssetPrefix(url);
                text += getErrorMessage(exception, url);
            } else {
                // Example: a FileNotFoundException from a server URL gives the failure line, a
                // newline, then the not-found message with the URL filled in.
                if (exception instanceof MalformedURLException ||
                    exception instanceof URISyntaxException) {
                    text += String.format(context.getString(StringIds.invalid_address), url);
                } else if (exception instanceof FileNotFoundException) {
                    text += String.format(context.getString(
                            StringIds.file_not_found_on_server), url);
                } else if (exception instanceof PlaylistParseException) {
                    text += context.getString(StringIds.invalid_file_format);
                } else {
                    text += context.getString(StringIds.server_connection_error);
                }
            }
        }

        // first is null here, so DataLoader passes the text to onError.
        return new LoadResult<>(null, text);
    }

    public final void setCachedUpdateTime(long updateTime) {
        cachedUpdateTime = updateTime;
        long playlistId = playlist.id;
        // The field is always updated, but the provider row only for a playlist that has one.
        if (playlistId != Long.MIN_VALUE) {
            Uri uri = Utils.providerUris.playlistUri(playlistId);
            ContentValues values = new ContentValues();
            values.put("update_time", updateTime);
            getContext().getContentResolver().update(uri, values, null, null);
        }
    }

    public final int getCachedCount() {
        // Counts rows matching this playlist's filter by fetching only their ids and taking the
        // cursor size.
        if (cachedCount < 0) {
            long playlistId = playlist.id;
            SelectionBuilder b = new SelectionBuilder();
            Utils.addPlaylistIdFilter(b, playlistId);

            int count = 0;
            Cursor query = getContext().getContentResolver().query(
                    Utils.providerUris.channelsUri(),
                    new String[]{
                            BaseColumns._ID},
                    b.getSelection(),
                    b.getArgs(),
                    null);
            if (query != null) {
                count = query.getCount();
                query.close();
            }
            cachedCount = count;
        }

        return cachedCount;
    }

    public final String getErrorMessage(Exception exception, String originalUrl) {
        String errorMessage;

        // Unwraps to the root cause so wrapped exceptions are classed by what actually failed.
        Throwable rootException = Utils.getRootCause(exception);

        if (rootException instanceof FileNotFoundException) {
            String origin =  getContext().getString(StringIds.file_not_found);
            errorMessage = String.format(origin, originalUrl);
        } else if (rootException instanceof SecurityException) {
            Context context = getContext();
            String origin =  context.getString(StringIds.cannot_open_file);
            errorMessage = String.format(origin, originalUrl);
        } else if (rootException instanceof PlaylistParseException) {
            errorMessage = getContext().getString(StringIds.invalid_file_format);
        } else {
            // Unknown causes show their class and message as toString gives them.
            errorMessage = rootException.toString();
        }

        return errorMessage;
    }
}
