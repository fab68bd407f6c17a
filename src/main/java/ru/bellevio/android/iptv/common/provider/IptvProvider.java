package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.playlist.db.PlaylistDbHelper;
import app.playlist.db.ProviderUris;

/**
 * Content provider over the playlist database (iptv.db). Every operation runs on the calling
 * thread with the helper's one writable database, so a caller's open transaction covers the
 * changes made through the provider. Each change notifies its URI; preference changes also
 * notify the channels URI, whose query joins them.
 */
public class IptvProvider extends ContentProvider {

    public static String authority;

    public PlaylistDbHelper dbHelper;
    public UriMatcher uriMatcher;

    private static final int PLAYLISTS = 100;
    private static final int PLAYLISTS_ID = 101;
    private static final int CHANNELS = 200;
    private static final int CHANNELS_ID = 201;
    private static final int TVG_SOURCES = 300;
    private static final int CHANNEL_PREFERENCES = 400;
    private static final int CHANNEL_PREFERENCES_IMPORT_EXPORT = 401;
    private static final int VIDEO_PREFERENCES = 500;
    private static final int UDP_PROXIES = 600;

    /**
     * Columns of the joined channel query; _id and url are the channel's, logo is the custom logo
     * when one is set.
     */
    private static final HashMap<String, String> CHANNEL_COLUMNS = new HashMap<>();

    static {
        for (String column : new String[]{"playlist_id", "number", "name", "category", "tvg_id", "tvg_name",
                "tvg_shift", "normalized_name", "http_user_agent", "catchup_type", "catchup_template",
                "catchup_days", "favorite", "parental_control", "sort_id", "codec", "chromecast_codec",
                "aspect_ratio", "scale", "audio_track", "subtitles_track"})
            CHANNEL_COLUMNS.put(column, column);
        CHANNEL_COLUMNS.put("_id", "channels._id AS _id");
        CHANNEL_COLUMNS.put("url", "channels.url AS url");
        CHANNEL_COLUMNS.put("logo", "IFNULL(channel_preferences.logo_uri,channels.logo) AS logo");
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Before super.attachInfo, which calls onCreate.
        authority = info.authority;
        Utils.providerUris = new ProviderUris(authority);
        super.attachInfo(context, info);
    }

    /**
     * Begins a transaction on the database of the provider that the client reaches in this
     * process. When that fails there is no transaction to end, so the client is released here.
     */
    public static SQLiteDatabase beginTransaction(ContentProviderClient client) {
        try {
            SQLiteDatabase db = ((IptvProvider) client.getLocalContentProvider()).dbHelper.getWritableDatabase();
            db.beginTransaction();
            return db;
        } catch (RuntimeException e) {
            client.release();
            throw e;
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PlaylistDbHelper(getContext());
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "playlists", PLAYLISTS);
        // "*": a playlist id below 0 stands for no stored playlist and finds no row.
        matcher.addURI(authority, "playlists/*", PLAYLISTS_ID);
        matcher.addURI(authority, "channels", CHANNELS);
        matcher.addURI(authority, "channels/#", CHANNELS_ID);
        matcher.addURI(authority, "tvg_sources", TVG_SOURCES);
        matcher.addURI(authority, "channel_preferences", CHANNEL_PREFERENCES);
        matcher.addURI(authority, "channel_preferences_import_export", CHANNEL_PREFERENCES_IMPORT_EXPORT);
        matcher.addURI(authority, "video_preferences", VIDEO_PREFERENCES);
        matcher.addURI(authority, "udp_proxies", UDP_PROXIES);
        uriMatcher = matcher;
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Favorites and their sort order are kept by channel name, or by channel URL when the
     * preference match_favorites says so.
     */
    private boolean favoritesByName() {
        return AppPrefs.getInstance(getContext()).isMatchFavoritesByName();
    }

    /**
     * The table written for uri; for channel_preferences, favorite and sort_id go to the table of
     * the current favorites match.
     */
    private String table(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case PLAYLISTS:
            case PLAYLISTS_ID:
                return "playlists";
            case CHANNELS:
                return "channels";
            case TVG_SOURCES:
                return "tvg_sources";
            case CHANNEL_PREFERENCES:
                return values != null && (values.containsKey("favorite") || values.containsKey("sort_id"))
                        && !favoritesByName() ? "channel_preferences_by_url" : "channel_preferences";
            case CHANNEL_PREFERENCES_IMPORT_EXPORT:
                // An imported preference goes to the table of its key: name or URL.
                return values != null && values.containsKey("channel_name") ? "channel_preferences" : "channel_preferences_by_url";
            case VIDEO_PREFERENCES:
                return "video_preferences";
            case UDP_PROXIES:
                return "udp_proxies";
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * The id of the uri's last segment, then the caller's arguments.
     */
    private static String[] idArgs(Uri uri, String[] selectionArgs) {
        return DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                selectionArgs != null ? selectionArgs : new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = uriMatcher.match(uri);
        switch (match) {
            case PLAYLISTS_ID:
                selection = DatabaseUtils.concatenateWhere("_id=?", selection);
                selectionArgs = idArgs(uri, selectionArgs);
                // fall through
            case PLAYLISTS:
                builder.setTables("playlists");
                break;
            case CHANNELS_ID:
                selection = DatabaseUtils.concatenateWhere("channels._id=?", selection);
                selectionArgs = idArgs(uri, selectionArgs);
                // fall through
            case CHANNELS: {
                // By URL, only the logo and the parental lock come from channel_preferences, so that
                // favorite and sort_id name the columns of channel_preferences_by_url alone.
                boolean byName = favoritesByName();
                builder.setTables("channels LEFT JOIN "
                        + (byName ? "channel_preferences"
                        : "(SELECT channel_name,logo_uri,parental_control FROM channel_preferences) AS channel_preferences")
                        + " ON channel_preferences.channel_name=channels.name"
                        + (byName ? ""
                        : " LEFT JOIN channel_preferences_by_url ON channel_preferences_by_url.channel_url=channels.url")
                        + " LEFT JOIN video_preferences ON video_preferences.url=channels.url");
                builder.setProjectionMap(CHANNEL_COLUMNS);
                break;
            }
            case TVG_SOURCES:
                builder.setTables("tvg_sources");
                break;
            case CHANNEL_PREFERENCES:
                builder.setTables(favoritesByName() ? "channel_preferences" : "channel_preferences_by_url");
                break;
            case CHANNEL_PREFERENCES_IMPORT_EXPORT:
                // A name-keyed row has no URL, a URL-keyed row no name.
                builder.setTables("(SELECT channel_name,NULL AS channel_url,favorite,sort_id FROM channel_preferences"
                        + " UNION ALL SELECT NULL,channel_url,favorite,sort_id FROM channel_preferences_by_url)");
                break;
            case VIDEO_PREFERENCES:
                builder.setTables("video_preferences");
                break;
            case UDP_PROXIES:
                builder.setTables("udp_proxies");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        Cursor cursor = builder.query(dbHelper.getWritableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri, values);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (table.equals("channel_preferences") && values.containsKey("channel_name")) {
            // One row per channel name: a row of that name takes the values instead.
            if (db.update(table, values, "channel_name=?", new String[]{values.getAsString("channel_name")}) > 0) {
                notifyChange(uri);
                return uri;
            }
        }
        long id = db.insertOrThrow(table, null, values);
        if (id < 0)
            throw new SQLException("Failed to insert row into " + uri);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * All rows in one transaction, with one notification.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri, null);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values)
                db.insertOrThrow(table, null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == PLAYLISTS_ID) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = idArgs(uri, selectionArgs);
        }
        int count = dbHelper.getWritableDatabase().update(table(uri, values), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == PLAYLISTS_ID) {
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = idArgs(uri, selectionArgs);
        }
        int count = dbHelper.getWritableDatabase().delete(table(uri, null), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * All operations in one transaction: one failing rolls back the batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        int match = uriMatcher.match(uri);
        if (match == CHANNEL_PREFERENCES || match == CHANNEL_PREFERENCES_IMPORT_EXPORT || match == VIDEO_PREFERENCES)
            getContext().getContentResolver().notifyChange(Utils.providerUris.channelsUri(), null);
    }
}
