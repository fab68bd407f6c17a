/*
 * Runs a task and then completes the given deferred with the shared DONE marker, so its consumers
 * learn that the work finished. If the task throws, the deferred is not completed.
 */
package app.core.util;

public class RunAndSignal implements Runnable {
   public final Runnable task;
   public final Deferred result;

   @Override
   public void run() {
      this.task.run();
      Deferred.complete(this.result, Deferred.DONE);
   }

   public RunAndSignal(Deferred.DeferredScheduler scheduler, Runnable task, Deferred result) {
      this.task = task;
      this.result = result;
   }
}
