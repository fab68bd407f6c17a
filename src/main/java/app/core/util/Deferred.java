/*
 * A small promise type whose completion fans a value out to registered consumers. Each Deferred
 * belongs to a DeferredScheduler, which tracks its live deferreds and submitted futures and can
 * cancel them all at once. Work goes either to a handler as a message tagged with the scheduler's
 * message id, or to the scheduler's two-thread executor. then links a new Deferred on the main
 * handler. The consumer runs there with the value, and afterwards the new Deferred completes with
 * that same value, so chains pass values along unchanged.
 */
package app.core.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.util.Consumer;

import app.strings.LogStrings;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Deferred<T> {
   /**
    * Shared marker value for completions that carry no result.
    */
   public static final Object DONE = new Object();
   public static final Handler mainHandler;
   public static int idSeed;
   public final Deferred.DeferredScheduler pool;
   /**
    * Null means work for this deferred goes to the pool's executor instead of to a handler.
    */
   public final Handler handler;
   public final List<Consumer<T>> consumers;
   public AtomicReference<T> value;
   public final AtomicBoolean cancelled;

   /**
    * Does nothing once the deferred is cancelled. Consumers are called on the calling thread; the
    * ones added by then only post their delivery. Afterwards the deferred leaves its scheduler's
    * list, so a later cancelAll no longer marks it.
    */
   public static void complete(Deferred deferred, Object result) {
      if(!deferred.cancelled.get()) {
         // Set under the lock then() checks it with, so each consumer is either in the list
         // below or sees the value itself.
         synchronized(deferred) {
            deferred.value.set(result);
         }
         Iterator it = deferred.consumers.iterator();

         while(true) {
            if(!it.hasNext()) {
               deferred.pool.deferreds.remove(deferred);
               break;
            }

            Consumer consumer = (Consumer)it.next();
            consumer.accept(result);
         }
      }
   }

   /**
    * The message's what field is the scheduler's id, which lets cancelAll remove this scheduler's
    * queued main-handler messages. Executor futures are recorded so cancelAll can cancel them as
    * well.
    */
   public static void post(Deferred deferred, Runnable runnable) {
      if(deferred.handler != null) {
         deferred.handler.sendMessage(deferred.handler.obtainMessage(deferred.pool.messageId, runnable));
      } else {
         deferred.pool.futures.add(deferred.pool.executor.submit(runnable));
      }

   }

   public Deferred(Deferred.DeferredScheduler pool, Handler handler) {
      this.value = new AtomicReference();
      this.consumers = new CopyOnWriteArrayList();
      this.cancelled = new AtomicBoolean();
      this.pool = pool;
      this.handler = handler;
      // Registering at construction is what lets cancelAll reach every deferred, including ones
      // that never complete.
      pool.deferreds.add(this);
   }

   public Deferred<T> then(Consumer<T> consumer) {
      Deferred result = new Deferred(this.pool, mainHandler);
      Consumer actual = new Deferred.MappingConsumer(this, result, consumer);
      // A cancelled source never delivers, so the returned deferred stays incomplete.
      if(this.cancelled.get()) {
         return result;
      } else {
         // If a value is already present, delivery happens at once; otherwise the consumer waits
         // for complete. The check and the add hold the lock complete sets the value under.
         synchronized(this) {
            Object current = this.value.get();
            if(current != null) {
               actual.accept(current);
            } else {
               this.consumers.add(actual);
            }
         }

         return result;
      }
   }

   static {
      // Main-thread handler whose messages each carry a Runnable to run. Deliveries chained by
      // then are posted here.
      mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
             Runnable r = (Runnable)msg.obj;
             r.run();
             return true;
         }

      });
      // Message ids for schedulers count up from this seed, one per scheduler.
      idSeed = 109238798;
   }

   private static class MappingConsumer implements Consumer {
      public final Consumer consumer;
      public final Deferred deferred;

      public MappingConsumer(Deferred source, Deferred result, Consumer consumer) {
         this.deferred = result;
         this.consumer = consumer;
      }

      @Override
      public void accept(Object value) {
         // Delivery is posted to the result's handler, so the user's consumer runs later there and
         // not inside complete's loop.
         Deferred.post(this.deferred, new DeliveryRunnable(this, value));
      }

      private static class DeliveryRunnable implements Runnable {
         public final MappingConsumer owner;
         public final Object value;

         @Override
         public void run() {
            this.owner.consumer.accept(this.value);
            // Completing after the consumer has run lets a further then on the result receive the
            // same value.
            Deferred.complete(this.owner.deferred, this.value);
         }

         public DeliveryRunnable(MappingConsumer owner, Object value) {
            this.owner = owner;
            this.value = value;
         }
      }
   }

   /**
    * Each worker is a HandlerThread named "CompletableFuture" plus a counter that starts at 1. The
    * executor's task is posted to the thread's looper once it is prepared, so tasks run on a
    * thread that has a looper.
    */
   public static class NamedThreadFactory implements ThreadFactory {
      public final AtomicInteger counter;

      @Override
      public Thread newThread(final Runnable r) {
         return new HandlerThread(LogStrings.newBuilder("CompletableFuture").append(this.counter.getAndIncrement()).toString()) {
            @Override
            public void onLooperPrepared() {
               (new Handler(this.getLooper())).post(r);
            }
         };
      }

      public NamedThreadFactory() {
         this.counter = new AtomicInteger(1);
      }
   }

   public static class DeferredScheduler {
      public List<Future<?>> futures;
      public List<Deferred<?>> deferreds;
      public ExecutorService executor;
      public final int messageId;

      /**
       * Deferreds are marked cancelled first so that complete skips them. Then the list is
       * dropped, queued main-handler messages with this id are removed, and futures are cancelled
       * with interruption and dropped.
       */
      public void cancelAll() {
         Iterator it = this.deferreds.iterator();

         while(it.hasNext()) {
            Deferred d = (Deferred)it.next();
            d.cancelled.set(true);
         }

         this.deferreds.clear();
         Deferred.mainHandler.removeMessages(this.messageId);
         it = this.futures.iterator();

         while(it.hasNext()) {
            Future f = (Future)it.next();
            f.cancel(true);
         }

         this.futures.clear();
      }

      public DeferredScheduler() {
         this.messageId = Deferred.idSeed++;
         // Two fixed threads and an unbounded queue, so extra submissions wait in the queue
         // instead of being rejected while the executor runs.
         this.executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new Deferred.NamedThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
         this.futures = new CopyOnWriteArrayList();
         this.deferreds = new CopyOnWriteArrayList();
      }
   }
}
