/*
 * Splits the attribute part of an M3U tag line, such as tvg-id="a" group-title="b", into a
 * key-to-value map that keeps the line's order. The instance fields hold scratch state between
 * parse and its helpers, so one instance must not parse two lines at once. parse resets that state
 * and feeds characters into buffer, calling commitKey on '=', flushPending on a space outside
 * quotes and commitValue at a closing quote. stripMarkup cleans a title of formatting tags.
 */
package app.playlist.m3u;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class M3uParser {
    public static final Pattern FORMATTING_TAGS = Pattern.compile("(?i)\\[\\/?color.*?\\]|\\[\\/?b\\]|\\[\\/?i\\]");
    public final StringBuilder buffer = new StringBuilder();
    public String key;
    public String value;
    public String pendingValue;
    public LinkedHashMap<String, String> attributes;

    public Map<String, String> parse(String line) {
        // A new map on every call, because the returned map outlives the call and must not be
        // shared.
        this.attributes = new LinkedHashMap();
        this.key = null;
        this.value = null;
        this.pendingValue = null;
        this.buffer.setLength(0);
        char quote = 0;

        for(int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            // Inside quotes, '=' and spaces are ordinary characters, and the other kind of quote
            // is kept too, so the value "it's" keeps its apostrophe.
            if (ch != '"' && ch != '\'') {
                if (quote == 0) {
                    if (ch == '=') {
                        this.commitKey();
                        continue;
                    }

                    if (ch == ' ') {
                        this.flushPending();
                        continue;
                    }
                }
            } else {
                if (quote == 0) {
                    quote = ch;
                    continue;
                }

                if (quote == ch) {
                    this.commitValue();
                    quote = 0;
                    continue;
                }
            }

            this.buffer.append(ch);
        }

        // Stores an unquoted last value: in a="x" b=y the pair b to y is stored here, and a bare
        // word without '=' is taken as a key and later replaced by the next key.
        this.flushPending();
        return this.attributes;
    }

    /**
     * With no key pending, the buffer becomes the key; otherwise a non-empty buffer is stored as
     * an unquoted value. In a= b the empty buffer at the space leaves key a waiting for b.
     */
    public final void flushPending() {
        if (this.key == null) {
            this.commitKey();
        } else if (this.buffer.length() > 0) {
            this.commitValue();
        }

    }

    public final void commitKey() {
        // An empty buffer keeps the previous key, so a repeated '=' does not clear it.
        if (this.buffer.length() > 0) {
            this.key = this.buffer.toString();
            this.buffer.setLength(0);
        }

    }

    public final void commitValue() {
        // Stores even an empty value, as in a="", and uses a null key when a quoted value has no
        // key before it; a later value for the same key replaces the earlier one but keeps its
        // place in the map.
        this.value = this.buffer.toString();
        this.attributes.put(this.key, this.value);
        this.key = null;
        this.value = null;
        this.buffer.setLength(0);
    }

    public static String stripMarkup(String text) {
        text = FORMATTING_TAGS.matcher(text).replaceAll("").trim();
        // Drops one pair of surrounding double quotes and then skips leading commas and spaces:
        // "[B]News[/B]" becomes News, and ", Sport" becomes Sport. A text made only of commas and
        // spaces is returned as it is.
        if (text.length() > 1 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            text = text.substring(1, text.length() - 1);
        }

        for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch != ',' && ch != ' ') {
                return text.substring(i);
            }
        }

        return text;
    }

    /**
     * Pairs an #EXTINF title with its attribute map.
     */
    public static class ExtInfo {
        public Map<String, String> params;
        public String title;

        public ExtInfo(String title, Map<String, String> params) {
            this.title = title;
            this.params = params;
        }
    }
}
