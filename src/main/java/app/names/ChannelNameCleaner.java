/*
 * Normalizes channel titles for matching: cleanTitle removes bracketed text, cuts at a slash,
 * folds 'ё' to 'е' and turns some punctuation into single spaces, while stripSuffixes removes
 * trailing words such as " tv" or " hd" again and again.
 */
package app.names;

public class ChannelNameCleaner {
    public static final String[] SUFFIXES = new String[]{" tv", " тв", " hd", " channel", " канал"};
    public static final char[] SEPARATORS = new char[]{'/'};

    public static String cleanTitle(String title) {
        // Lazy patterns remove each bracketed part on its own: "News (HD) [RU]" ends as "News"
        // after the whitespace is collapsed below.
        String result = title.replaceAll("\\(.*?\\)", " ").replaceAll("\\[.*?\\]", " ");

        int i;
        for(i = 0; i < SEPARATORS.length; ++i) {
            int index = result.indexOf(SEPARATORS[i]);
            // index > 0 keeps a title that starts with '/' whole, while "News/Sport" becomes
            // "News".
            if (index > 0) {
                result = result.substring(0, index);
            }
        }

        result = result.replace('ё', 'е');
        result = result.replaceAll("[-.@'\"]", " ");
        result = result.replaceAll("\\s+", " ").trim();
        return result;
    }

    public static String stripSuffixes(String name) {
        for(int i = 0; i < SUFFIXES.length; ++i) {
            String suffix = SUFFIXES[i];
            if (name.endsWith(suffix)) {
                name = name.substring(0, name.length() - SUFFIXES[i].length());
                // Recursion restarts the scan, so "name hd tv" loses both suffixes; the match is
                // case sensitive.
                return stripSuffixes(name);
            }
        }

        return name;
    }
}
