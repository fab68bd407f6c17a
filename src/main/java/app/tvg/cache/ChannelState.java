package app.tvg.cache;

import app.core.factory.Utils;

/**
 * Stored state of a channel, compared against its source to decide whether a reload is needed.
 */
public class ChannelState {

    public final long channelId;
    public long lastModified;
    public int timeZoneOffset;
    public String language;

    public boolean changed = false;

    public ChannelState(long channelId, long lastModified, int timeZoneOffset, String language) {

        this.channelId = channelId;
        this.lastModified = lastModified;
        this.timeZoneOffset = timeZoneOffset;
        this.language = language;
    }

    public long getChannelId() {
        return channelId;
    }

    /**
     * True only when time, zone offset and language all match. Language is compared null-safely,
     * so two nulls match, while channelId and changed are ignored.
     */
    public boolean matches(SourceState sourceState) {

        return lastModified == sourceState.lastModified
                && timeZoneOffset == sourceState.timeZoneOffset
                && Utils.equalsNullSafe(language, sourceState.language);
    }
}
