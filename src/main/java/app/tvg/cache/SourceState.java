/*
 * Holds a source's last-modified time, zone offset and language, and records in changed whether
 * update moved any of them away from the stored values.
 */
package app.tvg.cache;

import app.core.factory.Utils;

import java.util.Locale;
import java.util.TimeZone;

public class SourceState {

    public final long sourceId;
    public long lastModified;
    public int timeZoneOffset;
    public String language;

    public boolean changed = false;

    public SourceState(long sourceId, long lastModified) {

        // The offset is in milliseconds for the current instant, so daylight saving is included;
        // for example UTC+3 gives 10800000.
        this(sourceId,
                lastModified,
                TimeZone.getDefault().getOffset(System.currentTimeMillis()),
                Locale.getDefault().getLanguage());
    }

    public SourceState(long sourceId, long lastModified, int timeZoneOffset, String language) {

        this.sourceId = sourceId;

        this.lastModified = lastModified;
        this.timeZoneOffset = timeZoneOffset;
        this.language = language;
    }

    public void update(long lastModified) {

        // Zero stands for now, so update(0) stamps the current time.
        if (lastModified == 0L)
            lastModified = System.currentTimeMillis();

        int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        String locale = Locale.getDefault().getLanguage();

        if (this.lastModified != lastModified || lastModified == 0L) {
            this.lastModified = lastModified;
            changed = true;
        }

        if (this.timeZoneOffset != timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
            changed = true;
        }

        // changed is only set here and never cleared, so one differing field keeps it true.
        if (!Utils.equalsNullSafe(this.language, locale)) {
            this.language = locale;
            changed = true;
        }
    }
}
