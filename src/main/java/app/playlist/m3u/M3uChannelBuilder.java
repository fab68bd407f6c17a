package app.playlist.m3u;

import app.common.Constants;
import app.core.factory.Utils;
import app.core.image.IconResolver;
import app.names.IconCache;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;
import app.util.CancelToken;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;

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
        String text = attributes.get("catchup");
        if (text == null) {
            text = attributes.get("catchup-type");
        }

        PlaylistType type = null;
        if (text != null) {
            type = PlaylistType.fromKey(text);
        }

        text = attributes.get("catchup-source");
        if (text != null && text.startsWith("?")) {
            text = text.substring(1);
        }

        String numberText = attributes.get("catchup-days");
        if (numberText == null) {
            numberText = attributes.get("timeshift");
        }

        Object days = null;
        if (numberText != null) {
            days = Utils.parseIntOrDefault(numberText, -1);
        }

        SourceKey base;
        // A known type builds a new key. Missing days fall back to fallback.days, or -1.
        // catchup-source is used only in this branch.
        if (type != null) {
            if (days == null) {
                days = fallback != null ? fallback.days : -1;
            }

            base = new SourceKey(type, text, (Integer) days);
            return base;
        } else {
            // Without a type, the fallback is reused, or a DEFAULT key with no source and index
            // -1. Only its index may change.
            if (fallback != null) {
                base = fallback;
            } else {
                base = new SourceKey(PlaylistType.DEFAULT, null, -1);
            }

            SourceKey result;
            if (days != null) {
                result = base.withDays((Integer) days);
                return result;
            } else {
                numberText = attributes.get("tvg-rec");
                Integer recording = null;
                if (numberText != null) {
                    recording = Utils.parseIntOrDefault(numberText, -1);
                }

                // tvg-rec="1" keeps the base as is; any other value becomes the days, so "7"
                // gives withDays(7). With none of these attributes the result is fallback, which
                // may be null.
                if (recording != null) {
                    if (recording == 1) {
                        result = base;
                    } else {
                        result = base.withDays(recording);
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
            int index = line.indexOf('#') + 1;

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

    /**
     * Reads an M3U playlist. The #EXTM3U header gives the EPG URLs (url-tvg, x-tvg-url, comma
     * separated) and the catch-up settings that channels without their own fall back to. Each
     * #EXTINF line and the URL line after it make one channel, numbered from 1 in file order;
     * #EXTGRP and #EXTVLCOPT:http-user-agent apply to the next channel. A URL line without #EXTINF
     * is a channel named by its URL. Text with no header and no channel is not a playlist.
     */
    public M3uPlaylist parse(BufferedReader reader, CancelToken token) throws IOException {
        ArrayList<M3uChannel> channels = new ArrayList<>();
        LinkedHashSet<String> epgUrls = new LinkedHashSet<>();
        SourceKey headerCatchup = null;
        boolean header = false;
        M3uParser.ExtInfo info = null;
        String group = null;
        String userAgent = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (token.isStopped()) {
                throw new CancellationException();
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.charAt(0) == '#') {
                int index;
                if ((index = indexOfPrefix(line, "EXTM3U")) >= 0) {
                    header = true;
                    Map<String, String> attributes = parser.parse(line.substring(index + 6));
                    for (String key : new String[]{"url-tvg", "x-tvg-url"}) {
                        String value = attributes.get(key);
                        for (String url : value == null ? StringUtils.EMPTY : value.split(",")) {
                            if (!url.trim().isEmpty()) {
                                epgUrls.add(url.trim());
                            }
                        }
                    }
                    headerCatchup = buildCatchup(attributes, headerCatchup);
                } else if ((index = indexOfPrefix(line, "EXTINF")) >= 0) {
                    info = readExtInfo(afterColon(line, index + 6));
                } else if ((index = indexOfPrefix(line, "EXTGRP")) >= 0) {
                    group = afterColon(line, index + 6).trim();
                } else if ((index = indexOfPrefix(line, "EXTVLCOPT")) >= 0) {
                    String option = afterColon(line, index + 9).trim();
                    if (option.regionMatches(true, 0, "http-user-agent=", 0, 16)) {
                        userAgent = option.substring(16);
                    }
                }
                continue;
            }
            // A line that is neither a tag nor a URL after #EXTINF is skipped.
            if (info == null && line.indexOf("://") <= 0) {
                continue;
            }
            channels.add(buildChannel(channels.size() + 1, info, line, group, userAgent, headerCatchup));
            info = null;
            group = null;
            userAgent = null;
        }
        if (!header && channels.isEmpty()) {
            throw new PlaylistParseException("Not an M3U playlist");
        }
        return new M3uPlaylist(channels.toArray(new M3uChannel[0]), epgUrls.toArray(new String[0]), provider);
    }

    /**
     * The text after the tag, without the ':' that follows it.
     */
    private static String afterColon(String line, int end) {
        return end < line.length() && line.charAt(end) == ':' ? line.substring(end + 1) : line.substring(end);
    }

    /**
     * Splits "-1 tvg-id="a" group-title="b",Title" at the first comma outside quotes into the
     * attributes and the title, which is stripped of its markup.
     */
    private M3uParser.ExtInfo readExtInfo(String text) {
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == ',') {
                return new M3uParser.ExtInfo(M3uParser.stripMarkup(text.substring(i + 1)),
                        parser.parse(text.substring(0, i)));
            }
        }
        return new M3uParser.ExtInfo("", parser.parse(text));
    }

    /**
     * The channel of one URL line. Its name is the title, else tvg-name, else the URL; tvg-name
     * defaults to the name.
     */
    private M3uChannel buildChannel(int number, M3uParser.ExtInfo info, String url, String group,
                                    String userAgent, SourceKey headerCatchup) {
        Map<String, String> attributes = info != null ? info.params : Collections.<String, String>emptyMap();
        String tvgName = attributes.get("tvg-name");
        String name = info != null && !info.title.isEmpty() ? info.title
                : !StringUtils.isEmpty(tvgName) ? tvgName : url;
        if (StringUtils.isEmpty(tvgName)) {
            tvgName = name;
        }
        if (attributes.get("group-title") != null) {
            group = attributes.get("group-title");
        }
        if (attributes.get("user-agent") != null) {
            userAgent = attributes.get("user-agent");
        } else if (attributes.get("http-user-agent") != null) {
            userAgent = attributes.get("http-user-agent");
        }
        String icon = ((IconResolver) provider).resolveUrl(attributes.get("tvg-logo"), name);
        return new M3uChannel(number, name, icon, group, url, attributes.get("tvg-id"),
                Utils.parseIntOrDefault(attributes.get("tvg-shift"), 0), tvgName, false, userAgent,
                buildCatchup(attributes, headerCatchup));
    }
}
