package app.common;

public final class Constants {
    /**
     * Copied into M3uChannelBuilder.DEFAULT_STRING; nothing reads it.
     */
    public static final String DEFAULT_STRING = "";

    private Constants() {
    }
}
