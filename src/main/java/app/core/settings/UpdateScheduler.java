/*
 * Schedules program-guide refreshes on one background thread that all instances share. The static
 * HandlerThread starts when the class loads. create builds a Handler on its looper that runs the
 * Runnable carried by each message, and pairs it with a ProgramUpdater. updateAll can be called
 * directly or through the update listener. It first withdraws any queued updater. Then, if at
 * least one entry has a channel, it can mark every entry outdated, and it posts the updater with
 * the current entries while the pending flag is set.
 */
package app.core.settings;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.epg.sync.EpgUpdateNotifier.UpdateListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateScheduler {

   public static final HandlerThread thread;
   public static final SystemTimeSource systemTime;
   public final Handler handler;
   public GuardedRunnable guardedTask;
   public final ContextHolder updater;
   /**
    * Starts empty, so updateAll and EntryMerger work before any channel list is stored.
    */
   public ProgramSchedule[] entries = new ProgramSchedule[0];
   public final UpdateListener updateListener = new UpdateListener(){
      @Override
      public void onUpdate() {
         // Listener events mark every schedule outdated before they reschedule.
         updateAll(true);
      }

   };
   public AtomicBoolean pending = new AtomicBoolean();

   public static UpdateScheduler create(Context context, Runnable onUpdateFinished) {

      Handler handler = new Handler(thread.getLooper(), new Handler.Callback() {
         @Override
         public boolean handleMessage(Message message) {
            ((Runnable)message.obj).run();
            return true;
         }
      });

      return new UpdateScheduler(handler, new ProgramUpdater(context, handler, systemTime, onUpdateFinished), null);
   }

   public UpdateScheduler(Handler handler, ContextHolder updater, Runnable onUpdateFinished) {
      this.handler = handler;
      this.updater = updater;
      // With no finish callback, the guarded task stays null and EntryMerger posts nothing.
      this.guardedTask = onUpdateFinished != null?new GuardedRunnable(onUpdateFinished):null;
   }

   /**
    * Synchronized together with cancelPending, so withdrawing and re-posting cannot interleave
    * across threads. The cast below requires the updater to be a ProgramUpdater.
    */
   public final synchronized void updateAll(boolean outdated) {
      this.cancelPending();
      ProgramSchedule[] schedules = this.entries;
      boolean have_channels = false;
      int count = schedules.length;

      int i;
      for(i = 0; i < count; ++i) {
         if(schedules[i].channel != null) {
            have_channels = true;
            break;
         }
      }

      if(have_channels) {
         if(outdated) {
            schedules = this.entries;
            count = schedules.length;

            for(i = 0; i < count; ++i) {
               schedules[i].outdated = true;
            }
         }

         // While pending is clear nothing is posted, and the cancel above has already emptied the
         // queue of this updater.
         if(this.pending.get()) {
            ProgramUpdater updater = (ProgramUpdater) this.updater;
            // post the updater only if it is not already queued
            if(updater.running.compareAndSet(false, true)) {
               updater.schedules = this.entries;
               updater.handler.post(updater);
            }
         }
      }

   }

   public final synchronized void cancelPending() {
      ProgramUpdater updater = (ProgramUpdater) this.updater;
      // The flag and the queued callback are cleared together, so running stays true only while
      // a post is outstanding.
      if(updater.running.compareAndSet(true, false)) {
         updater.handler.removeCallbacks(updater);
      }
   }

   static {
      thread = new HandlerThread("TvgThread");
      thread.start();
      systemTime = new SystemTimeSource();
   }

   /**
    * Wraps the finish callback so that it runs only if the scheduler's pending flag is set at the
    * moment it executes.
    */
   public class GuardedRunnable implements Runnable {
      public Runnable task;

      @Override
      public void run() {
         if(UpdateScheduler.this.pending.get()) {
            this.task.run();
         }

      }

      public GuardedRunnable(Runnable task) {
         this.task = task;
      }
   }

   public static class SystemTimeSource implements TimeSource {
      @Override
      public long getCurrentTime() {
         return System.currentTimeMillis();
      }
   }

   /**
    * The clock that schedules and progress are measured against.
    */
   public interface TimeSource {
      long getCurrentTime();
   }
}
