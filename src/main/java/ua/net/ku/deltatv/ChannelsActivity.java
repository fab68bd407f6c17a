/*
 * Main channel-list screen. On create or on a new intent, initState installs two default playlists
 * when no active list exists. On a fresh start it reads the autoplay preference and may show a
 * no-Wi-Fi dialog. When the playlist finishes loading with autoplay armed, a one-shot loader
 * fetches a single channel by number and hands its restore command to the parental-control
 * decorator. The activity is listed in PlayIntentTask.hosts only while resumed, and it stops the
 * HTTP server service when it is really finishing.
 */
package ua.net.ku.deltatv;

import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.core.util.Consumer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.catchup.CatchupHelper;
import app.channel.list.ChannelListAdapter;
import e.a.a.a.a.dialogs.NoWifiDialogFragment;
import e.a.a.a.a.channels.ChannelFilter;
import app.http.redirect.PlayIntentTask;
import app.http.redirect.PlayerHost;
import app.playlist.loader.PlaylistLoader;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.PlaybackRequest;
import app.player.intent.PlayerRegistry;
import app.playlist.db.PlaylistPrefs;
import app.playlist.db.SaveAllPlaylistsThread;
import app.core.util.AppPrefs;
import app.core.util.ConnectionUtils;
import app.core.util.WifiHolder;
import app.tvg.query.SelectionBuilder;
import app.util.StringUtils;

import app.core.factory.Utils;

import ru.bellevio.android.iptv.common.IptvChannelsActivity;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;

public class ChannelsActivity extends IptvChannelsActivity implements PlayerHost {

    public static final String TAG = ChannelsActivity.class.getSimpleName();

    /**
     * Armed in initState and cleared on the first playlist load or on showError, so autoplay runs
     * at most once each time it is armed.
     */
    public boolean autoplayLastChannel = false;

    /**
     * The same id is used by initLoader and destroyLoader, so each autoplay reuses the slot freed
     * by the previous one.
     */
    public static int getLoaderId() {
        return 1;
    }

    @Override
    public void onPlaylistLoaded(final PlaylistLoader.CacheStatus cacheStatus) {
        super.onPlaylistLoaded(cacheStatus);

        if (this.autoplayLastChannel)
        {
            // Cleared before loading, so later playlist reloads do not play the channel again.
            this.autoplayLastChannel = false;

            final long playlistId = cacheStatus.playlistId;

            // Check if current playlist is the same as the last
            boolean isSame = playlistId != -1L &&
                (playlistId == AppPrefs.getInstance(this).prefs.getLong("last_playlist_id", -1L));

            // If it was the same restore the last channel else play the first one
            int channelNumber = isSame ? AppPrefs.getInstance(this).prefs.getInt("last_channel_number", 0) : 1;
            // A throwaway adapter, used only to build the channel query and to read the found row
            // into a PlaybackRequest.
            final ChannelListAdapter adapter = new ChannelListAdapter(this, true, false, null, false);
            final ChannelLoaderCallbacks channelLoaderCallbacks =
                new ChannelLoaderCallbacks(playlistId, channelNumber, adapter);

            getSupportLoaderManager().initLoader(getLoaderId(), null, channelLoaderCallbacks);
        }
    }

    @Override
    public void onPlayerDetached() {}

    @Override
    public void showError(final String message) {
        super.showError(message);
        this.autoplayLastChannel = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity is being recreated, so initState skips the
        // autoplay and Wi-Fi checks.
        initState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // isFinishing separates a real exit from a configuration change, so the server keeps
        // running across rotation.
        if (isFinishing()) {
            stopService(new Intent(this, HttpServerService.class));
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed in onPause and added in onResume, so PlayIntentTask reaches only a host that is
        // in the foreground.
        PlayIntentTask.hosts.remove(this);
    }

    @Override
    public void onResume() {
        PlayIntentTask.hosts.add(this);
        super.onResume();
    }

    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // Passing null treats each new intent as a fresh start, so autoplay and the Wi-Fi check
        // run again.
        initState(null);
    }

    @Override
    public void showSchedule(final long channelId, final int channelNumber, final String channelName) {
        // The current source id is passed on as the schedule's playlist id.
        ScheduleActivity.startSchedule(this, channelName, getCurrentSourceId(), channelId);
    }

    @Override
    public void playIntent(final Intent intent)
    {
        final PlaybackRequest playbackRequest = PlaybackRequest.fromIntent(intent, this);
        PlayerRegistry.INSTANCE.play(this, new PlayCommand(intent.getData(), playbackRequest));
    }

    public final void initState(final Bundle state)
    {
        // Only null triggers the defaults; an empty list of active playlists does not.
        if (PlaylistPrefs.getInstance(ChannelsActivity.this).getActivePlaylists() == null) {

            // Install default playlists:
            final Playlist[] playlists = new Playlist[] {
                new Playlist(-1, "http://provider.example/iptv.m3u", "Пример Базовый IPTV", StringUtils.EMPTY,
                    CatchupHelper.DEFAULT_SETTINGS),
                new Playlist(-1, "http://provider.example/free.m3u", "Пример Промо IPTV", StringUtils.EMPTY,
                    CatchupHelper.DEFAULT_SETTINGS)
            };

            PlaylistPrefs playlistPrefs = PlaylistPrefs.getInstance(ChannelsActivity.this);
            playlistPrefs.setPlaylistUrl(playlists[0].url);
            // The playlists are saved on a background thread; the first playlist's URL is already
            // set as current above.
            new SaveAllPlaylistsThread(
                playlistPrefs,
                "setActivePlaylists",
                playlists
            ).start();
        }

        if (state == null) {
            autoplayLastChannel = AppPrefs.getInstance(this).prefs.getBoolean("autoplay_last_channel", false);

            // Check wifi state:
            if (AppPrefs.getInstance(this).prefs.getBoolean("check_wifi_state", true)) {
                // The Wi-Fi check runs only when no other connection exists, so wired or mobile
                // users see no dialog.
                if (!ConnectionUtils.hasOtherConnection(this)) {
                    final WifiHolder wifiHolder = this.wifiHolder;
                    boolean wifiConnected = false;
                    if (wifiHolder.wifiManager.isWifiEnabled()) {
                        final WifiInfo connectionInfo = wifiHolder.wifiManager.getConnectionInfo();
                        // An IP address of 0 means Wi-Fi is on but has no address, which counts as
                        // disconnected.
                        wifiConnected = connectionInfo != null && connectionInfo.getIpAddress() != 0;
                    }
                    if (!wifiConnected) {
                        Utils.showDialog(
                            getSupportFragmentManager(),
                            new NoWifiDialogFragment()
                        );
                    }
                }
            }
        }
    }

    public class ChannelLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        public final int channelNumber;
        public final ChannelListAdapter adapter;
        public final long playlistId;

        public ChannelLoaderCallbacks(final long playlistId,
                                       final int channelNumber,
                                       final ChannelListAdapter adapter) {
            this.playlistId = playlistId;
            this.channelNumber = channelNumber;
            this.adapter = adapter;
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            // Restricts the channel query to one row per channel number by adding "number=?" with
            // the number bound as a string.
            return this.adapter.loadChannels(
                playlistId,
                false,
                null,
                null,
                new Consumer<SelectionBuilder>() {
                    @Override
                    public void accept(final SelectionBuilder selectionBuilder) {
                        final String channelNumberStr = String.valueOf(ChannelLoaderCallbacks.this.channelNumber);
                        selectionBuilder.addCondition("number=?");
                        selectionBuilder.args.add(channelNumberStr);
                    }
                }
            );
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader,
                                    final Cursor cursor) {
            try {
                // If the cursor is empty, moveToFirst fails and nothing plays, but the finally
                // block still cleans up.
                if (cursor != null && cursor.moveToFirst()) {
                    this.adapter.swapCursor(cursor);
                    AppPrefs appPrefs = AppPrefs.getInstance(ChannelsActivity.this);
                    PlaybackRequest request;
                    // With the "all" content mode the channel is read without a filter; otherwise
                    // the last category gives a category name when its kind is CATEGORY, and the
                    // favorites flag when its kind is FAVORITES.
                    if ("channel_list_content_all".equals(appPrefs
                            .prefs.getString("channel_list_content", "channel_list_content_all"))) {
                        request = this.adapter.readChannel(null, false, cursor);
                    } else {
                        ChannelFilter filter = appPrefs.getLastCategory();
                        request = this.adapter.readChannel(
                            filter.kind == ChannelFilter.Kind.CATEGORY ? filter.name : null,
                            filter.kind == ChannelFilter.Kind.FAVORITES,
                            cursor);
                    }

                    PlayCommand command = PlayCommands.restoreCommand(
                        ChannelsActivity.this,
                        getSupportFragmentManager(),
                        request
                    );
                    // restoreCommand may return null, in which case nothing plays.
                    if (command != null) {
                        final ParentalControlChannelPlayDecorator
                            playDecorator = new ParentalControlChannelPlayDecorator(ChannelsActivity.this);
                        playDecorator.play(command);
                    }
                }
            } catch (final Exception e) {
                Log.e(TAG, "",  e);
            } finally {
                this.adapter.swapCursor(null);
                if (cursor != null) {
                    cursor.close();
                }
                // Destroying the loader makes it one-shot, so the next initLoader with this id
                // creates a fresh loader that uses the new callbacks.
                getSupportLoaderManager().destroyLoader(getLoaderId());
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            this.adapter.swapCursor(null);
        }
    }
}
