package app.strings;

import android.content.SharedPreferences;

public final class LogStrings {

    private LogStrings() {
    }

    /**
     * A builder that starts with text, for log and error messages.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
