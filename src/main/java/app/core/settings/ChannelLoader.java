/*
 * Background loader that reads one playlist row and one channel row from the content provider and
 * combines them into a ChannelInfo. loadInBackground resolves the playlist first, or builds a
 * placeholder when the id is -1. Only when a playlist exists does it query the channel by id, give
 * that cursor to the ChannelListAdapter to decode a PlaybackRequest, and build an M3uChannel from
 * the row's columns. The last delivered result is cached, so restarting the loader redelivers it
 * without querying again.
 */
package app.core.settings;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.core.content.ContentResolverCompat;
import androidx.loader.content.AsyncTaskLoader;

import app.catchup.CatchupHelper;
import app.channel.list.ChannelListAdapter;
import app.core.factory.Utils;
import app.playback.model.PlaybackRequest;
import app.playlist.m3u.M3uChannel;
import app.util.StringUtils;

@SuppressWarnings("SameParameterValue")
public class ChannelLoader extends AsyncTaskLoader {

    private static final String logTag = ChannelLoader.class.getSimpleName();

    private final long playlistId;
    private final long channelId;
    private ChannelListAdapter channelSource;
    /**
     * Last value passed to deliverResult; onStartLoading reuses it.
     */
    private ChannelInfo result;

    public ChannelLoader(Context context, long playlistId, long channelId, ChannelListAdapter channelSource) {

        super(context);
        this.playlistId = playlistId;
        this.channelId = channelId;
        this.channelSource = channelSource;
    }

    @Override
    public void deliverResult(Object data) {
        // Cached before delivery so a later start can redeliver it; a null result is cached as
        // null, so the next start forces a fresh load.
        result = (ChannelInfo) data;
        super.deliverResult(data);
    }

    @Override
    public ChannelInfo loadInBackground() {
        ru.bellevio.android.iptv.common.loader.Playlist playlist;
        // With -1 no playlist row is read: a placeholder with empty url and name and no catchup
        // settings is built instead, so the channel lookup still runs.
        if (playlistId != -1) {
            Cursor playlistCursor = ContentResolverCompat.query(getContext().getContentResolver(),
                    Utils.providerUris.playlistUri(playlistId), null, null, null, null, null);
            try {
                // A null or empty cursor leaves the playlist null, and the method then returns
                // null without touching the channels table; a missing column throws and is also
                // turned into null by the catch.
                playlist = playlistCursor != null && playlistCursor.moveToFirst()
                        ? new ru.bellevio.android.iptv.common.loader.Playlist(
                        playlistCursor.getLong(playlistCursor.getColumnIndexOrThrow("_id")),
                        playlistCursor.getString(playlistCursor.getColumnIndexOrThrow("playlist_url")),
                        playlistCursor.getString(playlistCursor.getColumnIndexOrThrow("name")),
                        StringUtils.EMPTY,
                        CatchupHelper.readSettingsFromCursor(playlistCursor, "catchup_type", "catchup_template", "catchup_days")
                )
                        : null;
            } catch (Exception e) {
                Log.w(logTag, e);
                playlist = null;
            } finally {
                if (playlistCursor != null)
                    playlistCursor.close();
            }
        } else {
            playlist = new ru.bellevio.android.iptv.common.loader.Playlist(playlistId, "", "", StringUtils.EMPTY, null);
        }

        if (playlist != null) {
            Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
                    ContentUris.withAppendedId(Utils.providerUris.channelsUri(), channelId), null,
                    null, null, null, null);

            try {
                // Only the first row is read, since the id-appended uri addresses a single
                // channel.
                if (cursor != null && cursor.moveToFirst()) {

                    int number = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    int tvgIdIndex = cursor.getColumnIndexOrThrow("tvg_id");
                    // tvg_id is tested with isNull, so an absent id is kept as null.
                    String tvgId = cursor.isNull(tvgIdIndex)
                            ? null
                            : cursor.getString(tvgIdIndex);
                    String tvgName = cursor.getString(cursor.getColumnIndexOrThrow("tvg_name"));
                    int tvgShift = cursor.getInt(cursor.getColumnIndexOrThrow("tvg_shift"));

                    // The adapter is pointed at this cursor before readChannel decodes the current
                    // row; the resulting logo, url and parental control values feed the channel
                    // built below.
                    channelSource.swapCursor(cursor);
                    PlaybackRequest playbackRequest = channelSource.readChannel(null, false, cursor);

                    M3uChannel channel = new M3uChannel(number, name, playbackRequest.logo,
                            null, playbackRequest.dbUrl, tvgId, tvgShift, tvgName,
                            playbackRequest.parentalControl,
                            CatchupHelper.readSettingsFromCursor(cursor, "catchup_type", "catchup_template", "catchup_days"));
                    // The return happens inside try, so the finally block still closes the cursor
                    // before the value leaves the method.
                    return new ChannelInfo(playlist, channel, playbackRequest);
                }
            } catch (Exception e) {
                Log.w(logTag, e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Reached when the channel row is absent or reading it threw.
            Log.w(logTag, "Can't get channel by id " + channelId);
        }

        return null;
    }

    @Override
    public void onStartLoading() {
        // A cached result is redelivered immediately; otherwise a background load is started.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void onReset() {
        // Drops the adapter reference once the loader is reset.
        channelSource = null;
    }
}
