package app.core.epg;

/**
 * A programme waiting in the EPG write queue. Batches are ordered and pruned by its start time.
 */
public interface PendingItem {
    /**
     * Start of the programme in epoch milliseconds.
     */
    long getStartTime();
}
