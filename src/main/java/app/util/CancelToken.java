package app.util;

/**
 * Lets a long parse or download ask whether its owner has stopped it. Workers implement it through
 * their own isStopped().
 */
public interface CancelToken {
    boolean isStopped();
}
