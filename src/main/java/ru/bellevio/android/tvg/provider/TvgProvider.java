/*
 * Exposes the TV guide SQLite tables (sources, actual_sources, channel_identifiers, channel_names,
 * programs) to other components through a ContentProvider. attachInfo stores the authority in a
 * static field, and onCreate then builds the UriMatcher from it, so the matcher depends on that
 * order. Each operation turns the matched code into a table name, runs on the helper's database
 * and notifies observers of the request URI. Each operation accepts its own subset of the
 * registered URIs and throws for the rest. bulkInsert uses one precompiled statement inside a
 * single transaction, and query adds a grouped variant for programs_group.
 */
package ru.bellevio.android.tvg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import app.tvg.database.TvgDatabaseHelper;

public class TvgProvider extends ContentProvider {

	/**
	 * UriMatcher codes; they only need to be distinct from one another and from NO_MATCH, since
	 * every switch compares against them.
	 */
	private static final int CHANNEL_NAMES = 400;

	/**
	 * Static, so it is shared by all instances; attachInfo fills it before onCreate reads it to
	 * register the URI patterns.
	 */
	public static String authority;

	private static final int PROGRAMS = 500;
	private static final int PROGRAMS_GROUP = 501;

	public TvgDatabaseHelper database;
    public UriMatcher uriMatcher;

    @Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the programs and channel_names URIs get the fast path; all other URIs fall to the
		// default branch.
		switch (uriMatcher.match(uri)) {
		case PROGRAMS:
			// All rows go into one transaction, so a failure on any row rolls back the whole
			// batch.
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			SQLiteStatement stmt = null;
			try {
				// Compiled once and rebound per row. Bindings persist between executeInsert calls,
				// so every nullable column is bound on each row, with bindNull as well; otherwise
				// one row's subtitle or icon would carry into the next.
				stmt = db

				.compileStatement("INSERT INTO programs (channel_id, start_time, end_time, title, subtitle, description, categories, icon) VALUES (?, ?, ?, ?, ?, ?, ?, ?);");

				for (ContentValues v : values) {
					// getAsLong returns a boxed Long; a missing channel_id, start_time or end_time
					// throws on unboxing before setTransactionSuccessful, so nothing from the
					// batch is kept.
					stmt.bindLong(1, v.getAsLong("channel_id"));
					stmt.bindLong(2, v.getAsLong("start_time"));
					stmt.bindLong(3, v.getAsLong("end_time"));
					// Title has no null branch; bindString rejects null, so title is required for
					// every row.
					stmt.bindString(4, v.getAsString("title"));
					String subtitle = v.getAsString("subtitle");
					if (subtitle != null) {
						stmt.bindString(5, subtitle);
					} else {
						stmt.bindNull(5);
					}
					String description = v.getAsString("description");
					if (description != null) {
						stmt.bindString(6, description);
					} else {
						stmt.bindNull(6);
					}
					String categories = v.getAsString("categories");
					if (categories != null) {
						stmt.bindString(7, categories);
					} else {
						stmt.bindNull(7);
					}
					String icon = v.getAsString("icon");
					if (icon != null) {
						stmt.bindString(8, icon);
					} else {
						stmt.bindNull(8);
					}
					stmt.executeInsert();
				}
				// endTransaction in the finally block commits only if this line was reached and
				// rolls back otherwise.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				if (stmt != null) {
					stmt.close();
				}
			}
			// Observers are notified only after the commit, so they never read a half-written
			// batch.
			getContext().getContentResolver().notifyChange(uri, null);
			// Returns the input count, not a count reported by the database.
			return values.length;
		case CHANNEL_NAMES:
			db = database.getWritableDatabase();
			db.beginTransaction();
			stmt = null;
			try {
				stmt = db.compileStatement("INSERT INTO channel_names (name, channel_id) VALUES (?, ?);");

				for (ContentValues v : values) {
					stmt.bindString(1, v.getAsString("name"));
					stmt.bindLong(2, v.getAsLong("channel_id"));
					stmt.executeInsert();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				if (stmt != null) {
					stmt.close();
				}
			}
			getContext().getContentResolver().notifyChange(uri, null);
			return values.length;
		default:
			// The base implementation calls insert once per value, so URIs that insert rejects
			// still throw here.
			return super.bulkInsert(uri, values);
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		database = new TvgDatabaseHelper(context);
	      String authority = TvgProvider.authority;
	      UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	      // "#" matches only a numeric segment, so "sources/5" maps to SOURCES_ID while
	      // "sources/abc" does not match.
	      matcher.addURI(authority, "sources", SOURCES);
	      matcher.addURI(authority, "sources/#", SOURCES_ID);
	      matcher.addURI(authority, "actual_sources", ACTUAL_SOURCES);
	      matcher.addURI(authority, "channel_identifiers", CHANNEL_IDENTIFIERS);
	      matcher.addURI(authority, "channel_identifiers/#", CHANNEL_IDENTIFIERS_ID);
	      matcher.addURI(authority, "channel_names", CHANNEL_NAMES);
	      matcher.addURI(authority, "programs", PROGRAMS);
	      matcher.addURI(authority, "programs_group", PROGRAMS_GROUP);
	      this.uriMatcher = matcher;
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Set before super.attachInfo, because the base method calls onCreate, which reads this
		// field.
		authority = info.authority;
		super.attachInfo(context, info);
	}

	private static final int ACTUAL_SOURCES = 200;

    private static final int CHANNEL_IDENTIFIERS = 300;

    private static final int CHANNEL_IDENTIFIERS_ID = 301;

	private static final int SOURCES = 100;
    private static final int SOURCES_ID = 101;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getWritableDatabase();
		String table;
		// Only the four collection URIs are deletable; id URIs and channel_identifiers throw.
		switch (uriMatcher.match(uri)) {
		case SOURCES:
			table = "sources";
			break;
		case ACTUAL_SOURCES:
			table = "actual_sources";
			break;
		case CHANNEL_NAMES:
			table = "channel_names";
			break;
		case PROGRAMS:
			table = "programs";
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// A null selection deletes every row of the table.
		int deleted = db.delete(table, selection, selectionArgs);
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (uriMatcher.match(uri)) {
		case SOURCES:
			table = "sources";
			break;
		case ACTUAL_SOURCES:
			table = "actual_sources";
			break;
        case CHANNEL_IDENTIFIERS:
            table = "channel_identifiers";
            break;
		case CHANNEL_NAMES:
			table = "channel_names";
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}

		SQLiteDatabase db = database.getWritableDatabase();
		// insertOrThrow raises SQLException on constraint failures; the returned row id is
		// appended, for example "sources" with id 7 gives "sources/7".
		long id = db.insertOrThrow(table, null, values);
		if (id > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String table;
		switch (uriMatcher.match(uri)) {
		case SOURCES:
			table = "sources";
			break;
		case ACTUAL_SOURCES:
			table = "actual_sources";
			break;
        case CHANNEL_IDENTIFIERS:
            table = "channel_identifiers";
            break;
		case CHANNEL_NAMES:
			table = "channel_names";
			break;
		// Both codes read the programs table; the match is taken again below to decide on
		// grouping.
		case PROGRAMS_GROUP:
		case PROGRAMS:
			table = "programs";
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		builder.setTables(table);
		int match = uriMatcher.match(uri);
		// For programs_group the query groups by channel_id. Through SQLite's bare-column rule
		// with MIN, each group's columns come from that channel's earliest program that matches
		// the selection, which gives one row per channel.
		Cursor cursor = builder.query(database.getReadableDatabase(), projection,
				selection, selectionArgs,
				match == PROGRAMS_GROUP ? "channel_id" : null,
				match == PROGRAMS_GROUP ? "start_time=MIN(start_time)" : null, sortOrder);

		// Ties the cursor to this URI, so a notifyChange on it from insert, update or delete tells
		// loaders to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = database.getWritableDatabase();
		String table;
		String where = null;
		switch (uriMatcher.match(uri)) {
		case SOURCES:
			table = "sources";
			break;
		case SOURCES_ID:
			table = "sources";
			where = BaseColumns._ID + " = " + uri.getPathSegments().get(1);
			break;
        case CHANNEL_IDENTIFIERS:
            table = "channel_identifiers";
            break;
		case CHANNEL_IDENTIFIERS_ID:
            table = "channel_identifiers";
            where = BaseColumns._ID + " = " + uri.getPathSegments().get(1);
            break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}

		// The id condition carries no placeholders, so the caller's selectionArgs still bind, in
		// order, to the caller's part after the AND.
		if (where != null) {
			if (selection != null) {
				selection = where + " AND " + selection;
			} else {
				selection = where;
			}
		}

		int updated = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
	}
}
