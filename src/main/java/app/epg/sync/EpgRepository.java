/*
 * Serves the read side of the EPG: which sources are active, how a channel key maps to a stored
 * channel id, and which programmes that channel has. Active source ids are persisted in the
 * "actual_sources" table and mirrored in sourceIds. A LookupIndex built from those sources is
 * cached in cachedLookup until setSources drops it. getPrograms resolves a ChannelKey through that
 * index and queries rows in stored time. It then returns spans moved by the combined per-channel
 * and global hour shift. The global shift follows the "global_epg_time_shift" preference, and a
 * change to it fires EpgUpdateNotifier so views reload.
 */
package app.epg.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.core.util.Pair;

import app.core.epg.ChannelKey;
import app.core.epg.ProgramSpan;
import app.core.factory.Utils;
import app.epg.index.LookupIndex;
import app.names.ChannelNameCleaner;

import java.util.HashMap;
import java.util.Map;

public class EpgRepository {
    public final ContentResolver resolver;
    public long[] sourceIds;
    /**
     * Null means no index is built yet. getLookup reads it without locking, so it is volatile;
     * setSources nulls it to force a rebuild.
     */
    public volatile LookupIndex cachedLookup;
    
    /**
     * The global shift in hours, added to each channel's own tvg shift in getTimeShiftMillis.
     */
    public int timeShiftHours = 0;
    
    // Singleton
    public static volatile EpgRepository instance;
    
    // Preference Listener
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sharedPreferences, key) -> {
        // Only this key matters, and listeners are notified only when the stored value really
        // differs from the current shift.
        if ("global_epg_time_shift".equals(key)) {
            int newShift = sharedPreferences.getInt("global_epg_time_shift", 0);
            if (newShift != timeShiftHours) {
                timeShiftHours = newShift;
                // Listeners run synchronously on whatever thread delivered the preference change.
                app.epg.sync.EpgUpdateNotifier.notifyUpdate();
            }
        }
    };
    
    public EpgRepository(Context context) {
        this.resolver = context.getContentResolver();
        // Load sources
        Cursor cursor = resolver.query(
                app.tvg.database.ChannelUris.getBaseUri().buildUpon().appendPath("actual_sources").build(),
                new String[]{"source_id"},
                null, null, "_id"
        );
        // A null cursor leaves the repository with no active sources, so buildLookup produces an
        // empty index.
        if (cursor == null) {
            sourceIds = new long[0];
        } else {
            int idxId = cursor.getColumnIndex("source_id");
            // sourceIds follows the table's _id order, which is the insertion order setSources
            // used. buildLookup depends on that order to decide which source wins.
            sourceIds = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                sourceIds[i++] = cursor.getLong(idxId);
            }
            cursor.close();
        }
        
        // Load Preference
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        timeShiftHours = prefs.getInt("global_epg_time_shift", 0);
        // SharedPreferences keeps registered listeners only weakly, so holding prefListener in a
        // field is what keeps it registered.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }
    
    /**
     * Uses double-checked locking on the volatile instance. The application context is stored so
     * the singleton does not hold on to an Activity.
     */
    public static EpgRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (EpgRepository.class) {
                if (instance == null) {
                    instance = new EpgRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    
    public void setSources(long[] sourceIds) {
        // An identical array, compared element by element, changes nothing and keeps the cached
        // lookup.
        if (!java.util.Arrays.equals(sourceIds, this.sourceIds)) {
            ContentResolver resolver = this.resolver;
            try {
                ContentValues[] values = new ContentValues[sourceIds.length];
                for (int i = 0; i < sourceIds.length; ++i) {
                    ContentValues item = new ContentValues();
                    values[i] = item;
                    item.put("source_id", sourceIds[i]);
                }
                Uri uri = app.tvg.database.ChannelUris.getBaseUri().buildUpon().appendPath("actual_sources").build();
                // Clear existing sources
                resolver.delete(uri, null, null);
                // Insert new sources
                resolver.bulkInsert(uri, values);
            } catch (Exception e) {
                android.util.Log.e("m", "Error writing sources", e);
            }
            this.sourceIds = sourceIds;
            // Drops the index so the next getLookup rebuilds it from the new sources.
            this.cachedLookup = null;
        }
    }

    // Returns the id of the source with the given url, inserting a new source if none exists.
    public static long getOrCreateSourceId(ContentResolver resolver, String url) {
        Uri uri = Utils.getSourcesUri();
        Cursor cursor = null;
        try {
            // At most one row is expected per url; if several match, the first one returned is
            // used.
            cursor = resolver.query(uri, new String[]{"_id"}, "url=?", new String[]{String.valueOf(url)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("last_modified", 0L);
        // The new row starts with last_modified 0, which buildLookup excludes until a later import
        // sets it.
        return ContentUris.parseId(resolver.insert(uri, values));
    }
    
    /**
     * Sources are walked from last to first, and put replaces earlier values, so the source listed
     * first wins a shared key. For example, with sources [A, B] both holding id "bbc", B's id is
     * stored first and A's then overwrites it. Only channels whose last_modified is not 0 take
     * part.
     */
    public static LookupIndex buildLookup(ContentResolver resolver, long[] sources) {
        LookupIndex ret = new LookupIndex();
        // channel ids
        for (int i = sources.length - 1; i >= 0; --i) 
        {
            Cursor channels = resolver.query(Utils.getChannelIdsUri(),
                new String[]{"string_id", "_id"},
                "last_modified!=0 AND source_id=?",
                new String[]{String.valueOf(sources[i])},
                null);
            if (channels != null) {
                int idxStringId = channels.getColumnIndex("string_id");
                int idxId = channels.getColumnIndex("_id");
                
                while (channels.moveToNext()) {
                    String stringId = channels.getString(idxStringId);
                    long id = channels.getLong(idxId);
                    
                    if (stringId != null) {
                        // Keys are stored normalized, so lookups must normalize names the same
                        // way.
                        ret.byId.put(LookupIndex.normalizeName(stringId), id);
                    }
                }
                channels.close();
            }
        }
        // channel names
        for (int i = sources.length - 1; i >= 0; --i) 
        {
            Cursor names = resolver.query(Utils.getChannelNamesUri(),
                new String[]{"name", "channel_id"},
                "channel_id IN (SELECT _id FROM channel_identifiers WHERE last_modified!=0 AND source_id=?)",
                new String[]{String.valueOf(sources[i])},
                null);
            if (names != null) {
                int idxName = names.getColumnIndex("name");
                int idxChannelId = names.getColumnIndex("channel_id");
                
                while (names.moveToNext()) {
                    String name = names.getString(idxName);
                    long channelId = names.getLong(idxChannelId);
                    
                    if (name != null) {
                        String normalized = LookupIndex.normalizeName(name);
                        ret.byName.put(normalized, channelId);
                        // A second map keyed by the normalized name with its suffixes stripped, so
                        // names that differ only in suffix still resolve.
                        ret.byNormalizedName.put(ChannelNameCleaner.stripSuffixes(normalized), channelId);
                    }
                }
                names.close();
            }
        }
        return ret;
    }

    /**
     * Tries the tvg id against byId first, then the tvg name, then the display name through
     * index.find. It returns null when none of the three matches.
     */
    public Long resolveChannelId(app.core.epg.ChannelKey key) {
        LookupIndex index = getLookup();
        Long id = LookupIndex.lookupWithFallback(key.getTvgId(), index.byId, null);
        if (id == null) {
            id = index.find(key.getTvgName());
            if (id == null) {
                id = index.find(key.getName());
            }
        }
        return id;
    }

    /**
     * Double-checked so the index is built once per reset, even when several threads ask at once.
     */
    public final LookupIndex getLookup() {
        LookupIndex index = cachedLookup;
        if (index == null) {
            synchronized (this) {
                index = cachedLookup;
                if (index == null) {
                    index = buildLookup(resolver, sourceIds);
                    cachedLookup = index;
                }
            }
        }
        return index;
    }

    /**
     * For example, a channel shift of 2 and a global shift of -1 give 1 hour, which is 3,600,000
     * ms.
     */
    public long getTimeShiftMillis(app.core.epg.ChannelKey key) {
        // Combine global shift (hours) and channel-specific shift (hours)
        return (key.getTvgShift() + timeShiftHours) * DateUtils.HOUR_IN_MILLIS;
    }

    public java.util.List<app.core.epg.ProgramSpan> getPrograms(app.core.epg.ChannelKey channel, long minTime) {
        long shift = getTimeShiftMillis(channel);
        // Stored times are unshifted, so the limit is moved back by the shift before the query.
        // With minTime 10:00 and a shift of +2h, rows ending after 08:00 stored time are returned
        // and then shown 2h later.
        long queryStartTime = minTime - shift;
        
        Cursor cursor = null;
        try {
            cursor = resolver.query(
                Utils.getProgramsUri(),
                new String[]{"channel_id", "start_time", "end_time", "title", "_id"},
                "end_time > ? AND channel_id = ?",
                new String[]{String.valueOf(queryStartTime), String.valueOf(resolveChannelId(channel))},
                "start_time"
            );
            
            // A missing or empty cursor yields an immutable empty list.
            if (cursor == null || cursor.getCount() == 0) {
                return java.util.Collections.emptyList();
            }
            
            int idxStart = cursor.getColumnIndex("start_time");
            int idxEnd = cursor.getColumnIndex("end_time");
            int idxTitle = cursor.getColumnIndex("title");
            int idxId = cursor.getColumnIndex("_id");
            
            java.util.ArrayList<app.core.epg.ProgramSpan> list = new java.util.ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long start = cursor.getLong(idxStart);
                long end = cursor.getLong(idxEnd);
                String title = cursor.getString(idxTitle);
                long id = cursor.getLong(idxId);
                
                list.add(new app.core.epg.ProgramSpan(start + shift, end + shift, title, id));
            }
            
            return list;
        } catch (Exception e) {
            return java.util.Collections.emptyList();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Maps every program row of the cursor to all channel keys sharing its channel id.
    public final Map<ChannelKey, ProgramSpan> readPrograms(long shift,
            com.google.common.collect.Multimap<Long, ChannelKey> channelsById, Cursor cursor) {
        int idxChannelId = cursor.getColumnIndex("channel_id");
        int idxStart = cursor.getColumnIndex("start_time");
        int idxEnd = cursor.getColumnIndex("end_time");
        int idxTitle = cursor.getColumnIndex("title");
        int idxId = cursor.getColumnIndex("_id");
        // Several keys can share one channel id, and each gets its own span. If the cursor holds
        // several rows for one channel, the last row read wins for its keys.
        HashMap<ChannelKey, ProgramSpan> map = new HashMap<>();
        while (cursor.moveToNext()) {
            for (ChannelKey key : channelsById.get(cursor.getLong(idxChannelId))) {
                map.put(key, new ProgramSpan(cursor.getLong(idxStart) + shift, cursor.getLong(idxEnd) + shift,
                        cursor.getString(idxTitle), cursor.getLong(idxId)));
            }
        }
        return map;
    }

    // Fills the target with pairs whose first part comes from the first map and second part from the second map.
    public final void combinePrograms(Map<ChannelKey, Pair<ProgramSpan, ProgramSpan>> target,
            Map<ChannelKey, ProgramSpan> firstPrograms, Map<ChannelKey, ProgramSpan> secondPrograms) {
        // A key found only in the first map keeps a null second part, and one found only in the
        // second gets a null first part. Entries already in target under keys absent from both
        // maps are left alone.
        for (Map.Entry<ChannelKey, ProgramSpan> entry : firstPrograms.entrySet()) {
            target.put(entry.getKey(), new Pair<>(entry.getValue(), null));
        }
        for (Map.Entry<ChannelKey, ProgramSpan> entry : secondPrograms.entrySet()) {
            ChannelKey key = entry.getKey();
            Pair<ProgramSpan, ProgramSpan> pair = target.get(key);
            ProgramSpan first = pair != null ? pair.first : null;
            target.put(key, new Pair<>(first, entry.getValue()));
        }
    }
}
