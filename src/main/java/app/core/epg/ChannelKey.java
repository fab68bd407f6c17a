package app.core.epg;

/**
 * Identity of a channel for EPG matching: its name, tvg-id, tvg-name and tvg-shift in hours.
 */
public interface ChannelKey {
    String getName();

    String getTvgId();

    String getTvgName();

    int getTvgShift();
}
