/*
 * Process-wide queue of Runnables: getInstance creates the single instance on its first call, and
 * post adds tasks while holding lock. execute wraps each call in a posted task that only checks
 * that a handler is set.
 */
package app.tasks;

import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueue
{
    public static TaskQueue instance;
    /**
     * Starts as the shared no-op handler, so the check in execute's task passes until handler is
     * set to null.
     */
    public TaskHandler handler = NoOpHandler.INSTANCE;
    public final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    public Object lock = new Object();

    public static synchronized TaskQueue getInstance()
    {
        if (instance == null)
            instance = new TaskQueue();

        return instance;
    }

    public final void post(Runnable task)
    {
        synchronized (lock)
        {
            queue.add(task);
        }
    }

    public void execute(String link)
    {
        post(new Runnable()
        {

            @Override
            public void run()
            {
                // Only the handler's presence is checked; the no-op handler has nothing to do.
                if (handler == null)
                    throw new NullPointerException();
            }
        });
    }
}
