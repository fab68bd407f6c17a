package app.core.util;

/**
 * Same as RunAndSignal: completes with DONE after the task. If the task throws, result stays
 * incomplete.
 */
public class RunAndSignalAlt implements Runnable {
    public final Runnable task;
    public final Deferred result;

    @Override
    public void run() {
        this.task.run();
        Deferred.complete(this.result, Deferred.DONE);
    }

    public RunAndSignalAlt(Deferred.DeferredScheduler scheduler, Runnable task, Deferred result) {
        this.task = task;
        this.result = result;
    }

}
