/*
 * Static helpers that turn playback requests and stored channels into PlayCommand objects.
 * restoreCommand builds the stream URL for a request, taking catchup and the cast connection into
 * account, and lets ProxyDialogFragment resolve it to a URI. It then passes the command to
 * extractUserAgent, which moves user-agent and referer options written after '|' into the request.
 * findCommand instead queries the channels provider by URL and picks the row whose number matches.
 * finishTaskRoot closes an activity, first opening the main activity if that activity is the task
 * root.
 */
package app.playback.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.channel.list.ChannelListAdapter;
import app.util.StringUtils;
import app.core.factory.Utils;
import app.core.util.AppPrefs.SortMode;
import e.a.a.a.a.dialogs.ProxyDialogFragment;

import java.util.ArrayList;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class PlayCommands {

    public static void finishTaskRoot(Activity activity) {
        Class<?> mainActivityClass = ((IptvApplication) activity.getApplication()).getMainActivityClass();
        // Show main activity if current activity is task root.
        if (activity.isTaskRoot()) {
            // The main activity is started before finish() so the task still has an activity once
            // this root one closes.
            Intent intent = new Intent(activity, mainActivityClass);
            activity.startActivity(intent);
        }

        activity.finish();
    }

    @Nullable
    public static PlayCommand restoreCommand(Context context, FragmentManager fragmentManager, PlaybackRequest request) {
        PlayCommand command;
        // The cast flag makes a FLUSSONIC catchup URL use chromecastCodec instead of codec.
        String url = request.buildCatchupUrl(ChromecastService.getInstance(context).castConnected);

        Uri uri = ProxyDialogFragment.resolveProxyUri(context, fragmentManager, url);
        // A null URI from the proxy resolver gives a null command, which extractUserAgent returns
        // as is.
        if (uri != null)
            command = new PlayCommand(uri, request);
        else
            command = null;

        return extractUserAgent(command);
    }

    /**
     * Renders the int number as text, e.g. 5 as "5", so findCommand can compare it with a string
     * channel number.
     */
    public static String channelNumberOf(PlaybackRequest request) {
        return String.valueOf(request.number);
    }

    /**
     * Case-insensitive, so "UDP" and "rtp" both match; a null scheme gives false.
     */
    public static boolean isUdpOrRtp(String scheme) {
        return "udp".equalsIgnoreCase(scheme) || "rtp".equalsIgnoreCase(scheme);
    }

    public static PlayCommand extractUserAgent(PlayCommand command) {
        if (command == null) return null;
        Uri uri = command.uri;
        if (uri == null) return command;

        try {
            String url = uri.toString();
            PlaybackRequest request = command.request;
            String userAgent = null;
            String httpReferer = null;

            // The first part is the address itself, the others are "key=value" options.
            String[] parts = url.split("\\|");
            for (int i = 1; i < parts.length; i++) {
                String s = parts[i];
                int index = s.indexOf('=');
                // Options without '=' stay in the URL.
                if (index == -1)
                    continue;
                String key = s.substring(0, index).trim();
                String value = s.substring(index + 1).trim();

                // An option with an empty value is ignored and stays in the URL.
                if (!StringUtils.isEmpty(value)) {
                    if (key.equalsIgnoreCase("user-agent")) {
                        // replace drops every occurrence of this "|key=value" text, not just the
                        // first.
                        url = url.replace('|' + s, "");
                        userAgent = value;
                    }

                    if (key.equalsIgnoreCase("referer")) {
                        url = url.replace('|' + s, "");
                        httpReferer = value;
                    }
                }
            }

            // A new command is built only if an option was moved; both the request's url and the
            // new URI use the stripped string.
            if (userAgent != null || httpReferer != null) {
                request = new PlaybackRequest(
                        request.playlistId,
                        request.channelId,
                        request.dbUrl,
                        url,
                        request.category,
                        request.favorites,
                        request.title,
                        request.number,
                        request.position,
                        request.tvgId,
                        request.tvgName,
                        request.tvgTimeShift,
                        request.logo,
                        userAgent != null ? userAgent : request.userAgent,
                        httpReferer,
                        request.parentalControl,
                        request.videoOptions,
                        request.playerOptions,
                        request.catchupOptions
                );
                return new PlayCommand(Uri.parse(url), request);
            }
        } catch (Exception e) {
            Log.e("c", "Error parsing user-agent from url " + uri);
        }

        return command;
    }

    /**
     * Finds a channel with the given URL and number and builds a play command for it.
     */
    public static PlayCommand findCommand(Context context, String channelNo, String sourceUrl, Uri uri) {
        Cursor cursor = null;
        try {
            final ArrayList<String> selectionArgs = new ArrayList<>();

            // Only the URL filters rows, and selectionArgs holds just sourceUrl; the number is
            // checked in the loop below.
            String queryFilter = "channels.url=?";

            if (!StringUtils.isEmpty("")) {
                queryFilter = " AND channels.url=?";
            }

            selectionArgs.add(sourceUrl);

            // Rows come sorted by channel number, so the first row whose number matches wins.
            cursor = context.getContentResolver().query(Utils.providerUris.channelsUri(),
                    null,
                    StringUtils.isEmpty(queryFilter) ? null : queryFilter,
                    selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
                    SortMode.Number.orderBy);

            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }

            // The adapter reads each row into a PlaybackRequest. It wraps the same cursor, which
            // the finally block closes.
            ChannelListAdapter listAdapter = new ChannelListAdapter(context, true, false, null, false);
            listAdapter.swapCursor(cursor);

            for (int i = 0; i < listAdapter.getItemCount(); i++) {
                Cursor c = listAdapter.getItem(i);
                PlaybackRequest channel = listAdapter.readChannel(null,false, c);

                // Match the channel by its number.
                if (Utils.equalsNullSafe(channelNumberOf(channel), channelNo)) {
                    // The command keeps the caller's uri rather than the channel's own url.
                    return new PlayCommand(uri, channel);
                }
            }

            return null;
        } catch (Exception e) {
            // Errors from the query or the row reading give null; the cursor is still closed in
            // finally.
            Log.w("c", "Can't restore play command [" + sourceUrl + "]", e);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
