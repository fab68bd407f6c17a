package app.names;

/**
 * Turns an icon name or path of the channel-icon catalogue into a URL.
 */
public interface IconCache {
    /**
     * A full URL is returned as is; null for a null path.
     */
    String getIconUrl(String path, int density);
}
