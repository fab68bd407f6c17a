package app.tvg.cache;

import app.core.factory.Utils;

/**
 * Stored state of a channel, compared against its source to decide whether a reload is needed.
 */
public class SourceEntry {

    public final long sourceId;
    public long lastModified;
    public int timeZoneOffset;
    public String language;

    public boolean changed = false;

    public SourceEntry(long sourceId, long lastModified, int timeZoneOffset, String language) {

        this.sourceId = sourceId;
        this.lastModified = lastModified;
        this.timeZoneOffset = timeZoneOffset;
        this.language = language;
    }

    public long getSourceId() {
        return sourceId;
    }

    /**
     * True only when time, zone offset and language all match. Language is compared null-safely,
     * so two nulls match, while sourceId and changed are ignored.
     */
    public boolean matches(SourceState sourceState) {

        return lastModified == sourceState.lastModified
                && timeZoneOffset == sourceState.timeZoneOffset
                && Utils.equalsNullSafe(language, sourceState.language);
    }
}
