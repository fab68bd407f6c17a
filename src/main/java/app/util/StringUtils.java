package app.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class StringUtils {
    /**
     * An empty URL or alias list.
     */
    public static final String[] EMPTY = new String[0];

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null, "" or whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Case-insensitive; false when either side is null.
     */
    public static boolean contains(String haystack, String needle) {
        return haystack != null && needle != null
                && haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * The key channel names are matched by: lower case, with each run of whitespace turned into one
     * space. Example: "First  Channel HD" gives "first channel hd".
     */
    public static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * All of a, then all of b, in that order, each value kept once.
     */
    public static String[] mergeUnique(String[] a, String[] b) {
        LinkedHashSet<String> merged = new LinkedHashSet<>(Arrays.asList(a));
        merged.addAll(Arrays.asList(b));
        return merged.toArray(EMPTY);
    }
}
