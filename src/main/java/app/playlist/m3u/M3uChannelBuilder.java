package app.playlist.m3u;

import app.common.Constants;
import app.core.factory.Utils;
import app.names.IconCache;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;

import java.util.Map;

public class M3uChannelBuilder {
    public IconCache provider;
    public M3uParser parser = new M3uParser();
    public static final String DEFAULT_STRING;

    static {
        DEFAULT_STRING = Constants.DEFAULT_STRING;
    }

    /**
     * "catchup" wins over "catchup-type", and "catchup-days" over "timeshift". A leading '?' is
     * stripped from catchup-source. Day counts are parsed with -1 as the default.
     */
    public final SourceKey buildCatchup(Map<String, String> attributes, SourceKey fallback) {
        String text = (String) attributes.get("catchup");
        if (text == null) {
            text = (String) attributes.get("catchup-type");
        }

        PlaylistType type = null;
        if (text != null) {
            type = PlaylistType.fromKey(text);
        }

        text = (String) attributes.get("catchup-source");
        if (text != null && text.startsWith("?")) {
            text = text.substring(1);
        }

        String numberText = (String) attributes.get("catchup-days");
        if (numberText == null) {
            numberText = (String) attributes.get("timeshift");
        }

        Object days = null;
        if (numberText != null) {
            days = Utils.parseIntOrDefault(numberText, -1);
        }

        SourceKey base;
        // A known type builds a new key. Missing days fall back to fallback.index, or -1.
        // catchup-source is used only in this branch.
        if (type != null) {
            if (days == null) {
                days = fallback != null ? fallback.index : -1;
            }

            base = new SourceKey(type, (String) text, (Integer) days);
            return base;
        } else {
            // Without a type, the fallback is reused, or a DEFAULT key with no source and index
            // -1. Only its index may change.
            if (fallback != null) {
                base = fallback;
            } else {
                base = new SourceKey(PlaylistType.DEFAULT, (String) null, -1);
            }

            SourceKey result;
            if (days != null) {
                result = base.withIndex((Integer) days);
                return result;
            } else {
                numberText = (String) attributes.get("tvg-rec");
                Integer recording = null;
                if (numberText != null) {
                    recording = Utils.parseIntOrDefault(numberText, -1);
                }

                // tvg-rec="1" keeps the base as is; any other value becomes the index, so "7"
                // gives withIndex(7). With none of these attributes the result is fallback, which
                // may be null.
                if (recording != null) {
                    if (recording == 1) {
                        result = base;
                    } else {
                        result = base.withIndex(recording);
                    }

                    return result;
                } else {
                    return fallback;
                }
            }
        }
    }

    public M3uChannelBuilder(IconCache provider) {
        this.provider = provider;
    }

    /**
     * Returns where prefix starts after the first '#' and any '#' chars that follow it, ignoring
     * case, or -1. "#EXTINF:-1" with "EXTINF" gives 1, and "##extinf" gives 2. Without a '#',
     * matching starts at 0.
     */
    public static int indexOfPrefix(String line, String prefix) {
        if (line != null && line.length() != 0) {
            int length = line.length();
            int index = line.indexOf(35) + 1;

            while (index < length && line.charAt(index) == '#') {
                ++index;
            }

            // A line too short to hold the prefix gives -1.
            if (index + prefix.length() > length) {
                return -1;
            } else {
                return line.regionMatches(true, index, prefix, 0, prefix.length()) ? index : -1;
            }
        } else {
            return -1;
        }
    }
}
