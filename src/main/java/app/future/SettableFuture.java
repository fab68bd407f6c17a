package app.future;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A completable Future whose value arrives through complete(). Blocked get() callers wait on a
 * one-slot queue, each passing the holder on to the next, and the value field serves callers
 * when the queue is empty.
 */
public class SettableFuture<T> implements Future<T> {
    public volatile T value;
    public final BlockingQueue<ValueHolder<T>> queue = new ArrayBlockingQueue<>(1);
    public AtomicReference<FutureState> state = new AtomicReference<>(FutureState.IN_PROGRESS);

    public enum FutureState {
        IN_PROGRESS,
        COMPLETE,
        CANCELLED
    }

    public SettableFuture() {
    }

    /**
     * Starts COMPLETE with an empty queue, so get() returns the value field without blocking.
     */
    public SettableFuture(T value) {
        this.value = value;
        state.set(FutureState.COMPLETE);
    }

    /**
     * Returns false and changes nothing when done and t is the same reference as the current
     * value. Completing again with a different value replaces the previous one.
     */
    public synchronized boolean complete(T t) {
        // Compares references, not equals(): an equal but distinct object still completes.
        if (value == t && isDone()) {
            return false;
        }

        // The field is written before the queue is filled, so a get() that finds the queue empty
        // and the state done reads the new value.
        value = t;
        try {
            // The queue holds one element. Clearing a stale holder first keeps put() from
            // blocking, as get() passes a holder on only under this same lock.
            queue.clear();
            queue.put(new ValueHolder<>(t));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        state.set(FutureState.COMPLETE);
        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCancelled() {
        return state.get() == FutureState.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return state.get() != FutureState.IN_PROGRESS;
    }

    @Override
    public T get() throws InterruptedException {
        // take() removes the holder and passOn puts it back for the next waiting caller.
        if (queue.isEmpty() && isDone()) {
            return value;
        }
        return passOn(queue.take());
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!queue.isEmpty()) {
            return passOn(queue.take());
        }

        if (isDone()) {
            return value;
        }

        // Waits at most the given timeout. A null result means nothing was completed in time.
        ValueHolder<T> holder = queue.poll(timeout, unit);
        if (holder == null) {
            throw new TimeoutException();
        }
        return passOn(holder);
    }

    /**
     * Puts a taken holder back so another get() waiting on the queue gets it too, unless
     * complete() has filled the queue again meanwhile.
     */
    private synchronized T passOn(ValueHolder<T> holder) {
        queue.offer(holder);
        return holder.value;
    }

    public static class ValueHolder<T> {
        public T value;

        public ValueHolder(T value) {
            this.value = value;
        }
    }
}
