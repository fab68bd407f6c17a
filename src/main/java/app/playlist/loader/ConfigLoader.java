/*
 * Reads an IPTV configuration from a source string on a background thread and writes its
 * playlists, EPG sources, UDP proxies and channel preferences into the content provider and app
 * preferences. loadInBackground parses with IptvConfigParser and passes the parsed config to
 * applyConfig. It pairs applyConfig's boolean with the config's warnings, which the two
 * getErrorMessage overloads turn into localized strings. When parsing throws, first is false and
 * second holds one localized message, chosen from the exception's key or, for any other exception,
 * from the generic XML format key. The mode field, set at construction, only steers how imported
 * playlist access times are shifted.
 */
package app.playlist.loader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import app.core.StringIds;
import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.iptv.config.ConfigException;
import app.iptv.config.IptvConfig;
import app.iptv.config.IptvConfigParser;
import app.playlist.db.PlaylistPrefs;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * Parses the configuration file at source and applies it. Returns a LoadResult whose second
 * holds localized messages.
 */
public class ConfigLoader extends AsyncTaskLoader {

    /**
     * Handed as is to IptvConfigParser.parse in loadInBackground.
     */
    public String source;

    /**
     * Selects the access-time shift in applyConfig: 1 places imported playlists after every stored
     * one, 2 places them before every stored one, and any other value leaves the file's times
     * unshifted.
     */
    public int mode;

    public ConfigLoader(Context context, String source, int mode) {
        super(context);
        this.source = source;
        this.mode = mode;
    }

    @Override
    public Object loadInBackground() {
        IptvConfigParser parser = new IptvConfigParser();
        IptvConfig config = new IptvConfig();
        List<String> errors = new ArrayList<>(1);
        // Default key for failures that are not a ConfigException; getErrorMessage(String) maps it
        // to the re-export message.
        String errorKey = "OTHER_XML_FORMAT_EXCEPTION";
        try {
            config = parser.parse(source);

            // Warnings are translated in place, so second is null when the parser left no warnings
            // list, and a warning key the switch does not know becomes a null entry.
            return new LoadResult<>(applyConfig(config), getErrorMessage(config));
        } catch (ConfigException e) {
            // The exception's message field carries a key such as ERROR_NEWER_CONFIG_VERSION,
            // which getErrorMessage(String) turns into user text.
            errorKey = e.message;
        } catch (Exception e) {
            // reported with the generic format error key
        }
        errors.add(getErrorMessage(errorKey));

        return errors.isEmpty() ?
                new LoadResult<>(false, getErrorMessage(config)) :
                new LoadResult<>(false, errors);
    }

    /**
     * Stores what the configuration holds and returns false when it holds nothing. Playlists are
     * matched by URL; mode 1 stamps their access times after the stored playlists, so they come
     * first in the recent list, mode 2 before them, and mode 0 keeps the times of the file. EPG
     * sources are stored as user sources, proxies by host and port, with the active one taken as
     * the proxy in use, and channel preferences by name or else by URL. A parental lock is set,
     * never cleared.
     */
    public final boolean applyConfig(IptvConfig config) {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();

        // Stays 0 when there are no stored playlists, when the cursor is null, or in mode 0, so
        // the file's access times are used as written.
        long shift = 0;
        Cursor cursor = resolver.query(Utils.providerUris.playlistsUri(), new String[]{"playlist_access_time"},
                null, null, "playlist_access_time");
        if (cursor != null) {
            // The cursor is sorted ascending by access time, so the last row is the newest stored
            // time. Example: newest stored 1000 and the file's earliest 200 give shift 801, moving
            // 200 to 1001, one past every stored time.
            if (mode == 1 && cursor.moveToLast()) {
                shift = cursor.getLong(0) + 1 - config.minAccessTime;
            } else if (mode == 2 && cursor.moveToFirst()) {
                // The first row is the oldest stored time. Example: oldest stored 500 and the
                // file's latest 900 give shift -401, moving 900 to 499, one before every stored
                // time.
                shift = cursor.getLong(0) - 1 - config.maxAccessTime;
            }
            cursor.close();
        }
        PlaylistPrefs playlistPrefs = PlaylistPrefs.getInstance(context);
        for (IptvConfig.Playlist playlist : config.playlists) {
            // When fromCode yields null, the playlist is saved with no SourceKey, so it has no
            // catch-up settings.
            PlaylistType type = PlaylistType.fromCode(playlist.catchupType);
            // Every playlist gets the same shift, so their relative order from the file is kept.
            playlistPrefs.saveRecentPlaylist(new Playlist(-1, playlist.url, playlist.name, StringUtils.EMPTY,
                    type != null ? new SourceKey(type, playlist.catchupTemplate, playlist.catchupDays) : null),
                    playlist.accessTime + shift);
        }
        playlistPrefs.updateRecentPlaylists(-1);

        for (IptvConfig.EpgSource source : config.epgSources) {
            ContentValues values = new ContentValues();
            values.put("enabled", source.active ? 1 : 0);
            // Only user-level rows (type 2 with no playlist) are matched. If none has this URL,
            // the update changes nothing and a new row is inserted with the same enabled flag, so
            // importing twice does not duplicate a source.
            if (resolver.update(Utils.providerUris.tvgSourcesUri(), values, "url=? AND type=? AND playlist_id IS NULL",
                    new String[]{source.url, "2"}) == 0) {
                values.put("url", source.url);
                values.put("type", 2);
                resolver.insert(Utils.providerUris.tvgSourcesUri(), values);
            }
        }

        // Each proxy is inserted as a new row without looking for an existing one. When several
        // are enabled, each overwrites proxy_id, so the last enabled proxy in the list is the one
        // kept.
        for (IptvConfig.UdpProxy proxy : config.udpProxies) {
            ContentValues values = new ContentValues();
            values.put("name", proxy.name);
            values.put("host", proxy.host);
            values.put("port", proxy.port);
            values.put("type", proxy.type);
            Uri uri = resolver.insert(Utils.providerUris.udpProxiesUri(), values);
            if (proxy.enabled) {
                // parseId reads the new row id from the URI the insert returned.
                AppPrefs.getInstance(context).prefs.edit().putLong("proxy_id", ContentUris.parseId(uri)).apply();
            }
        }
        // proxy_use is left unchanged when the file lists no proxies.
        if (!config.udpProxies.isEmpty()) {
            AppPrefs.getInstance(context).prefs.edit().putBoolean("proxy_use", config.proxiesEnabled).apply();
        }

        for (IptvConfig.Preference preference : config.preferences) {
            ContentValues values = new ContentValues();
            // A preference keyed by channel name carries its parental-control level only when that
            // level is positive. One without a name is keyed by channel URL and never carries the
            // level.
            if (preference.channelName != null) {
                values.put("channel_name", preference.channelName);
                if (preference.parentalControl > 0) {
                    values.put("parental_control", preference.parentalControl);
                }
            } else {
                values.put("channel_url", preference.channelUrl);
            }
            values.put("favorite", preference.favorite);
            // A negative sortId leaves the sort_id column out of the insert.
            if (preference.sortId >= 0) {
                values.put("sort_id", preference.sortId);
            }
            resolver.insert(Utils.providerUris.baseUri.buildUpon()
                    .appendPath("channel_preferences_import_export").build(), values);
        }

        // True when any section had at least one entry, whatever the individual writes changed.
        return !config.playlists.isEmpty() || !config.epgSources.isEmpty() || !config.udpProxies.isEmpty()
                || !config.preferences.isEmpty();
    }

    /**
     * Replaces each warning key in the config's own list with its localized text and returns that
     * same list. A null list stays null.
     */
    private List<String> getErrorMessage(IptvConfig config) {
        List<String> warnings = config.warnings;
        if (warnings != null) {
            for (int i = 0; i < warnings.size(); i++) {
                warnings.set(i, getErrorMessage(warnings.get(i)));
            }
        }

        return warnings;
    }

    /**
     * Maps a parser error key to a string resource. The wrong-root-tag, generic-format and
     * unknown-version keys all share the re-export message, and any other key gives null.
     */
    public final String getErrorMessage(String key) {
        Resources res = getContext().getResources();
        switch (key) {
            case "ERROR_WRONG_ROOT_TAG":
            case "OTHER_XML_FORMAT_EXCEPTION":
                return res.getString(StringIds.import_message_reexport_configuration);
            case "ERROR_UNKNOWN_VERSION":
                return res.getString(StringIds.import_message_reexport_configuration);
            case "ERROR_NEWER_CONFIG_VERSION":
                return res.getString(StringIds.import_message_update_app);

            default: return null;
        }
    }
}
