/*
 * Lists playlist types, each with a numeric code and a lowercase text key, and looks them up by
 * either.
 */
package app.tvg.playlist;

public enum PlaylistType {
    APPEND(1, "append"),
    XTREAM_CODES(2, "xc"),
    AUTODETECT(3, null),
    DEFAULT(4, "default"),
    FLUSSONIC(5, "flussonic"),
    FLUSSONIC_TS(6, "flussonic-ts"),
    SHIFT(7, "shift");

    public final int code;
    public final String key;

    PlaylistType(int code, String key) {
        this.code = code;
        this.key = key;
    }

    public static PlaylistType fromCode(int code) {
        PlaylistType[] types = values();
        for (PlaylistType type : types) {
            if (type.code == code) {
                return type;
            }
        }

        // Unknown codes give null.
        return null;
    }

    public static PlaylistType fromKey(String key) {
        // Input is lowercased first, so "XC" finds XTREAM_CODES; AUTODETECT has no key and is
        // never returned, and a null input throws.
        key = key.toLowerCase();
        PlaylistType[] values = values();
        for (PlaylistType value : values) {
            if (key.equals(value.key)) {
                return value;
            }
        }
        return null;
    }
}
