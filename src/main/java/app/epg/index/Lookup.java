package app.epg.index;

/**
 * Finds the id stored for a channel name.
 */
public interface Lookup {
    /**
     * Returns null when the name is unknown.
     */
    Long find(String name);
}
