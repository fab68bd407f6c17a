/*
 * Maps channel names and ids to long offsets. An Updater fills the maps, and find resolves a name
 * in three steps: the exact normalized name, then that name with its suffixes stripped, then the
 * suffix-stripped map. Names are normalized the same way when they are stored and when they are
 * looked up, so the keys line up.
 */
package app.epg.index;

import app.names.ChannelNameCleaner;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * byName keys are normalized names. byNormalizedName keys also have suffixes stripped. byId keys
 * are normalized ids.
 */
public class LookupIndex implements Lookup {

    public final Map<String, Long> byId = new HashMap<>();
    public final Map<String, Long> byName = new HashMap<>();
    public final Map<String, Long> byNormalizedName = new HashMap<>();

    public LookupIndex() {}

    /**
     * Returns null for a null name or when every step misses. Passing a null fallbackMap skips the
     * last step.
     */
    public static Long lookupWithFallback(final String name, final Map<String, Long> primaryMap
        , final Map<String, Long> fallbackMap) {
        if (name == null)
            return null;

        final String suffixesStripped;
        final String current;

        Long offset = primaryMap.get(current = normalizeName(name));

        if (offset == null) {
            // A hit on the stripped form in the primary map returns at once. The fallback map is
            // consulted only after both primary lookups miss.
            offset = primaryMap.get(suffixesStripped = ChannelNameCleaner.stripSuffixes(current));

            if (offset != null)
                return offset;

            if (fallbackMap != null)
                offset = fallbackMap.get(suffixesStripped);
        }

        return offset;
    }

    /** Normalizes the name and turns underscores and dashes into spaces. */
    public static String normalizeName(final String name) {
        // Trimming runs after the replacements, so spaces made from a leading or trailing
        // underscore or dash are dropped too.
        return StringUtils.normalize(name).replace('_', ' ').replace('-', ' ').trim();
    }

    public Long find(final String name) {
        return lookupWithFallback(name, this.byName, this.byNormalizedName);
    }

    /**
     * Writes into the enclosing index's maps. Null input is ignored, and a later call with the
     * same normalized key replaces the earlier offset.
     */
    public class Updater {
        public final LookupIndex owner = LookupIndex.this;

        public void id(final String id, final long offset) {
            if (id == null)
                return;

            // Ids go through the same normalization as names, so their underscores and dashes also
            // become spaces.
            byId.put(normalizeName(id), offset);
        }

        public void put(final String name, final long offset) {
            if (name == null)
                return;

            final String normalizedName = normalizeName(name);

            byName.put(normalizedName, offset);
            // Several names can strip to the same key; the last put wins in byNormalizedName.
            byNormalizedName.put(ChannelNameCleaner.stripSuffixes(normalizedName), offset);
        }

    }

}
