/*
 * Routes play commands from the channel screens to a player and adds a playlist refresh menu item.
 * play saves the channel, then tries the video host launcher, then the stream launcher, then
 * optionally a local HTTP server service, and finally the player registry. Options handling runs
 * the playlist refresh and resets the refresh time.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.core.MenuIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.util.AppPrefs;
import app.player.intent.AceStreamLauncher;
import app.player.intent.PlayerRegistry;
import app.player.intent.YoutubeLauncher;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

import ru.bellevio.android.iptv.common.service.http.HttpServerService;

import ua.net.ku.deltatv.ChannelsActivity;

public abstract class IptvChannelsActivity extends NavigationChannelsActivity {

    @Override
    public void play(PlayCommand command) {

        PlaybackRequest request = command.request;

        // Only requests with a non-negative channel number are saved as the last channel.
        if (request.number >= 0) {
            // Save last played channel
            AppPrefs.getInstance(this).setLastChannel(request);
        }

        final Uri data = command.uri;
        final Activity context = this;

        // The command's URI must be non-null; its host decides whether the video launcher handles
        // it, and a failed launch shows a toast.
        if (YoutubeLauncher.youtubeHosts.contains(data.getHost())) {
            // try to play youtube video
            if (!YoutubeLauncher.launchYoutube(context, command)) {
                Toast.makeText(context, StringIds.dialog_cant_play_video_title,
                        Toast.LENGTH_LONG).show();
            }

        } else if (!AceStreamLauncher.tryPlay(context, command)) {

            Activity activity = (ChannelsActivity) this;
            SharedPreferences prefs = AppPrefs.getInstance(activity).prefs;

            if (prefs.getBoolean("restore_connection_on_errors", false)) {
                boolean restorable = false;
                if ("http".equals(data.getScheme())) {
                    String lastPathSegment = data.getLastPathSegment();
                    if (lastPathSegment == null || !lastPathSegment.endsWith(".m3u8")) {
                        restorable = true;
                    }
                }

                // The service route is taken only when internal_player is false; the preference
                // defaults to true.
                if (restorable && !AppPrefs.getInstance(activity).prefs.getBoolean("internal_player", true)) {
                    // hand the stream over to the local HTTP server service
                    Intent intent = new Intent(activity, HttpServerService.class);
                    intent.setData(data);
                    // The request details travel in the intent along with the URI, and the early
                    // return keeps the registry from also playing it.
                    command.request.writeToIntent(intent);
                    activity.startService(intent);
                    return;
                }
            }

            // Reached when connection restore is off, the URI is not restorable, or the internal
            // player is enabled.
            PlayerRegistry.INSTANCE.play(activity, command);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (playlist != null && !URLUtil.isContentUrl(playlist.url)) {
            getMenuInflater().inflate(MenuIds.refresh_menu_items, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean result = false;
        if (itemId == ResourceIds.menu_refresh) {
            refreshPlaylist(true);
            // Resets lastRefreshTime to -1 once a refresh has been asked for.
            AbstractChannelsActivity.lastRefreshTime = -1;
            result = true;
        }
        // The non-short-circuit | makes the superclass handle the item even after a refresh.
        return result | super.onOptionsItemSelected(item);
    }
}
