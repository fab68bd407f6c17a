package app.epg.schedule;

import app.core.epg.PendingItem;
import app.playlist.ChannelInfo;

/**
 * One programme read from a schedule file. The last entry has no following start, so its end is -1
 * plus the channel's shift.
 */
public class ProgramItem implements PendingItem {
    public final ChannelInfo channel;
    public final long start;
    public final long end;
    public final String title;

    public ProgramItem(ChannelInfo channel, long start, long end, String title) {
        this.channel = channel;
        this.start = start;
        this.end = end;
        this.title = title;
    }

    @Override
    public long getStartTime() {
        return start;
    }
}
