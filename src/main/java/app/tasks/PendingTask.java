package app.tasks;

/**
 * Posted work tied to its owning queue. Running it throws NullPointerException if the owner's
 * handler is null at that moment.
 */
public class PendingTask implements Runnable {
    public final TaskQueue owner;
    public final String label;
    public final String description;
    public final String source;
    public final int priority;

    public PendingTask(TaskQueue owner, String label, String description, String source, int priority) {
        this.owner = owner;
        this.label = label;
        this.description = description;
        this.source = source;
        this.priority = priority;
    }

    @Override
    public void run() {
        // Only the handler's presence is checked; the no-op handler has nothing to do.
        if (owner.handler == null)
            throw new NullPointerException();
    }
}
