package app.core.factory;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.core.playback.progress.CatchupProgressUpdater;
import app.core.playback.progress.EmptyProgressUpdater;
import app.core.playback.progress.LiveProgressUpdater;
import app.core.playback.progress.ProgressUpdater;
import app.core.playback.progress.TimeFormatter;
import app.core.playback.progress.VodProgressUpdater;
import app.core.playback.state.ScheduleSource;
import app.core.settings.UpdateScheduler;
import app.core.util.AppPrefs;
import app.epg.sync.XmlSourceLoader;
import app.epg.xmltv.XmlTvParser;
import app.names.IconCache;
import app.playback.model.PlaybackRequest;
import app.playlist.ParsedPlaylist;
import app.playlist.db.ProviderUris;
import app.playlist.m3u.M3uChannelBuilder;
import app.playlist.m3u.PlaylistParseException;
import app.playlist.xml.PlaylistItem;
import app.playlist.xml.PlaylistParser;
import app.playlist.xml.XspfPlaylist;
import app.tvg.database.ChannelUris;
import app.tvg.query.SelectionBuilder;
import app.util.AppLog;
import app.util.CancelToken;
import ru.bellevio.android.iptv.common.player.PlaybackService;

/**
 * Shared static helpers.
 */
public final class Utils {

    /**
     * Paths of the IPTV provider (playlists, channels, tvg_sources, preferences). Set by
     * IptvProvider.attachInfo once its authority is known.
     */
    public static ProviderUris providerUris;

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * SQLite's limit of arguments in one statement.
     */
    private static final int MAX_SQL_ARGS = 999;

    private Utils() {
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Returns def for null or a value that is not a number.
     */
    public static int parseIntOrDefault(String text, int def) {
        if (text == null)
            return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The innermost cause, or t itself when it has none.
     */
    public static Throwable getRootCause(Throwable t) {
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t;
    }

    /**
     * Joins the values with "\n"; splitToList is its inverse.
     */
    public static String joinWithSeparator(List<String> values) {
        return TextUtils.join("\n", values);
    }

    /**
     * An empty list for null or "".
     */
    public static List<String> splitToList(String text) {
        return TextUtils.isEmpty(text) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(text.split("\n")));
    }

    /**
     * "?,?,?" for 3.
     */
    public static String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Applies values to every row whose column is one of ids, in statements of at most 999 ids.
     */
    public static void updateInChunks(ContentResolver resolver, Uri uri, ContentValues values, String column, long[] ids) {
        for (int start = 0; start < ids.length; start += MAX_SQL_ARGS) {
            int count = Math.min(MAX_SQL_ARGS, ids.length - start);
            String[] args = new String[count];
            for (int i = 0; i < count; i++)
                args[i] = String.valueOf(ids[start + i]);
            resolver.update(uri, values, column + " IN (" + makePlaceholders(count) + ")", args);
        }
    }

    /**
     * Example: 5 and "News" give "5. News".
     */
    public static String numberedLabel(int number, String name) {
        return number + ". " + name;
    }

    /**
     * The channel name, numbered when the list shows channel numbers.
     */
    public static String getChannelTitle(Context context, PlaybackRequest request) {
        return AppPrefs.getInstance(context).isShowChannelNumbers()
                ? numberedLabel(request.number, request.title)
                : request.title;
    }

    /**
     * The progress display for what plays: none without a source, catchup for a catchup
     * position, VOD once the player knows a duration, otherwise live.
     */
    public static ProgressUpdater newUpdater(Context context, ScheduleSource source, PlaybackService service,
                                             TimeFormatter formatter, UpdateScheduler.TimeSource timer) {
        if (source == null)
            return new EmptyProgressUpdater();
        if (source.settings != null && !source.settings.isLive())
            return new CatchupProgressUpdater(context, service, formatter, source, source.settings);
        if (!service.getPlayer().isAtStart())
            return new VodProgressUpdater(service, formatter);
        return new LiveProgressUpdater(context, formatter, source, timer);
    }

    /**
     * Throws IllegalStateException with message when called off the main thread.
     */
    public static void checkMainThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException(message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        AppLog.logger.warn(tag, message);
    }

    public static void logWarning(String tag, String message, Throwable error) {
        AppLog.logger.warn(tag, message, error);
    }

    public static boolean isAssetUrl(String url) {
        return url.startsWith(ASSET_PREFIX);
    }

    /**
     * The asset path: "file:///android_asset/a.m3u" gives "a.m3u".
     */
    public static String stripAssetPrefix(String url) {
        return url.substring(ASSET_PREFIX.length());
    }

    /**
     * True for a plain file path, false for anything with a scheme (including "file:").
     */
    public static boolean isNonUrl(String url) {
        return Uri.parse(url).getScheme() == null;
    }

    /**
     * Percent-encodes spaces, non-ASCII and other characters a URI may not hold; existing escapes
     * stay as they are.
     */
    public static URL toEncodedUrl(String url) throws MalformedURLException, URISyntaxException {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0)
                sb.append(String.format("%%%02X", c));
            else
                sb.append((char) c);
        }
        return new URL(new URI(sb.toString()).toASCIIString());
    }

    /**
     * Reads an XML (XSPF) playlist when its first character, after a UTF-8 byte order mark and
     * white space, is '<', otherwise an M3U playlist read as UTF-8. A stopped token ends the parse
     * with a CancellationException; content that is not a playlist gives a
     * PlaylistParseException.
     */
    public static ParsedPlaylist parsePlaylist(BufferedInputStream in, IconCache icons, CancelToken token)
            throws IOException {
        in.mark(3);
        if (in.read() != 0xEF || in.read() != 0xBB || in.read() != 0xBF)
            in.reset();
        in.mark(4096);
        int spaces = 0;
        int c = in.read();
        for (; spaces < 4095 && Character.isWhitespace(c); spaces++)
            c = in.read();
        in.reset();
        if (c != '<')
            return new M3uChannelBuilder(icons).parse(
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), token);
        // XML allows nothing before its declaration
        in.skip(spaces);

        PlaylistParser handler = new PlaylistParser(icons, token);
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        } catch (SAXException e) {
            // The handler stops a cancelled parse with a CancellationException inside.
            if (e.getException() instanceof CancellationException)
                throw (CancellationException) e.getException();
            throw new PlaylistParseException("Not an XML playlist", e);
        } catch (ParserConfigurationException e) {
            throw new PlaylistParseException("No XML parser", e);
        }
        return new XspfPlaylist(handler.items.toArray(new PlaylistItem[0]), icons);
    }

    /**
     * Reads an XMLTV document into the loader, unpacking it first when it starts with the gzip
     * magic 1F 8B. language is the preferred language of titles and descriptions.
     */
    public static void parseXmlEpgStream(InputStream in, XmlSourceLoader loader, String language)
            throws ParserConfigurationException, SAXException, IOException {
        if (!in.markSupported())
            in = new BufferedInputStream(in);
        in.mark(2);
        int magic = in.read() | in.read() << 8;
        in.reset();
        if (magic == 0x8b1f)
            in = new GZIPInputStream(in);

        SAXParserFactory.newInstance().newSAXParser().parse(in, new XmlTvParser(loader, language));
    }

    /**
     * TV devices: television UI mode or the leanback feature.
     */
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Sets the window brightness, 0..1, or a negative value for the system setting.
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = brightness;
        window.setAttributes(attributes);
    }

    /**
     * Passes a hidden change on to the fragment's children, which do not get it from the system.
     */
    public static void setFragmentHidden(Fragment fragment, boolean hidden) {
        for (Fragment child : fragment.getChildFragmentManager().getFragments())
            child.onHiddenChanged(hidden);
    }

    /**
     * Shows the dialog tagged with its simple class name.
     */
    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog) {
        showDialogWithTag(fragmentManager, dialog, false, dialog.getClass().getSimpleName());
    }

    public static void showDialogWithTag(FragmentManager fragmentManager, DialogFragment dialog,
                                         boolean allowStateLoss, String tag) {
        if (allowStateLoss)
            fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        else
            dialog.show(fragmentManager, tag);
    }

    /**
     * The udp_proxies row chosen as the active proxy, or 0 for none.
     */
    public static long getProxyId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("proxy_id", 0);
    }

    /**
     * Channel rows of one playlist: a negative id stands for rows stored without a playlist.
     */
    public static void addPlaylistIdFilter(SelectionBuilder builder, long playlistId) {
        if (playlistId >= 0) {
            builder.addCondition("channels.playlist_id=?");
            builder.args.add(String.valueOf(playlistId));
        } else {
            builder.addCondition("channels.playlist_id IS NULL");
        }
    }

    /**
     * tvg_sources rows of one playlist, as replacePlaylistUrls writes them. Rows without a
     * playlist are stored with NULL, by older versions with -1.
     */
    public static void addNonDefaultPlaylistIdFilter(SelectionBuilder builder, long playlistId) {
        if (playlistId >= 0) {
            builder.addCondition("playlist_id=?");
            builder.args.add(String.valueOf(playlistId));
        } else {
            builder.addCondition("(playlist_id IS NULL OR playlist_id=?)");
            builder.args.add("-1");
        }
    }

    /**
     * The url column of the matching tvg_sources rows, in _id order.
     */
    public static String[] queryUrls(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(providerUris.tvgSourcesUri(),
                new String[]{"url"}, selection, selectionArgs, "_id");
        if (cursor == null)
            return new String[0];
        try {
            String[] urls = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++)
                urls[i] = cursor.getString(0);
            return urls;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the playlist's own EPG urls (type 1) with urls, in that order.
     */
    public static void replacePlaylistUrls(Context context, String[] urls, long playlistId) {
        SelectionBuilder builder = new SelectionBuilder();
        builder.addCondition("type=?");
        builder.args.add("1");
        addNonDefaultPlaylistIdFilter(builder, playlistId);
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(providerUris.tvgSourcesUri(), builder.getSelection(), builder.getArgs());

        ContentValues[] rows = new ContentValues[urls.length];
        for (int i = 0; i < urls.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("url", urls[i]);
            rows[i].put("type", 1);
            rows[i].put("enabled", 1);
            rows[i].put("playlist_id", playlistId >= 0 ? playlistId : null);
        }
        resolver.bulkInsert(providerUris.tvgSourcesUri(), rows);
    }

    /**
     * Enabled tvg_sources rows that apply to the playlist: its own and those without a playlist.
     * Long.MIN_VALUE (no current playlist) gives only those without a playlist.
     */
    public static Cursor querySources(Context context, long playlistId, String[] projection) {
        return playlistId == Long.MIN_VALUE
                ? context.getContentResolver().query(providerUris.tvgSourcesUri(), projection,
                "enabled=? AND playlist_id IS NULL", new String[]{"1"}, "_id")
                : context.getContentResolver().query(providerUris.tvgSourcesUri(), projection,
                "enabled=? AND (playlist_id IS NULL OR playlist_id=?)", new String[]{"1", String.valueOf(playlistId)}, "_id");
    }

    /**
     * Of the tvg_sources rows that apply to the playlist, keeps one per url: a user-added one
     * (type 2) before one from the playlist, then the oldest.
     */
    public static void deleteDuplicateUrls(Context context, long playlistId) {
        SelectionBuilder builder = new SelectionBuilder();
        builder.addCondition(playlistId >= 0 ? "(playlist_id IS NULL OR playlist_id=?)" : "playlist_id IS NULL");
        if (playlistId >= 0)
            builder.args.add(String.valueOf(playlistId));
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(providerUris.tvgSourcesUri(), new String[]{"_id", "url"},
                builder.getSelection(), builder.getArgs(), "type DESC, _id");
        if (cursor == null)
            return;
        ArrayList<String> duplicates = new ArrayList<>();
        try {
            HashSet<String> seen = new HashSet<>();
            while (cursor.moveToNext()) {
                if (!seen.add(cursor.getString(1)))
                    duplicates.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (int start = 0; start < duplicates.size(); start += MAX_SQL_ARGS) {
            List<String> ids = duplicates.subList(start, Math.min(duplicates.size(), start + MAX_SQL_ARGS));
            resolver.delete(providerUris.tvgSourcesUri(), "_id IN (" + makePlaceholders(ids.size()) + ")",
                    ids.toArray(new String[0]));
        }
    }

    /**
     * EPG sources of the TVG provider.
     */
    public static Uri getSourcesUri() {
        return ChannelUris.getBaseUri().buildUpon().appendPath("sources").build();
    }

    public static Uri getChannelIdsUri() {
        return ChannelUris.getBaseUri().buildUpon().appendPath("channel_identifiers").build();
    }

    public static Uri getChannelNamesUri() {
        return ChannelUris.getBaseUri().buildUpon().appendPath("channel_names").build();
    }

    public static Uri getProgramsUri() {
        return ChannelUris.getBaseUri().buildUpon().appendPath("programs").build();
    }

    /**
     * Address of a channel on the local redirect server: http://127.0.0.1:port/x/channelId/ with
     * the stream's last path segment and query, which ChannelRedirectHandler appends to the
     * channel's URL.
     */
    public static Uri buildProxyUri(Uri uri, int port, long channelId) {
        Uri.Builder builder = new Uri.Builder().scheme("http")
                .encodedAuthority("127.0.0.1:" + port)
                .appendPath("x")
                .appendPath(String.valueOf(channelId))
                .encodedQuery(uri.getEncodedQuery());
        String file = uri.getLastPathSegment();
        if (file != null)
            builder.appendPath(file);
        return builder.build();
    }

    /**
     * The player's audio tracks without the "disable" entry (id -1); empty, never null.
     */
    public static List<org.videolan.libvlc.MediaPlayer.TrackDescription> getAudioTrackList(
            org.videolan.libvlc.MediaPlayer player) {
        List<org.videolan.libvlc.MediaPlayer.TrackDescription> tracks = new ArrayList<>();
        org.videolan.libvlc.MediaPlayer.TrackDescription[] all = player.getAudioTracks();
        if (all != null) {
            for (org.videolan.libvlc.MediaPlayer.TrackDescription track : all) {
                if (track.id != -1)
                    tracks.add(track);
            }
        }
        return tracks;
    }
}
