/*
 * Holds a value that observers subscribe to. The copy-on-write list allows iteration while
 * observers are being added.
 */
package app.core.util;

import androidx.lifecycle.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ObservableValue<T> {
    public final AtomicReference<T> value = new AtomicReference<>();
    public final List<Observer<T>> observers = new CopyOnWriteArrayList<Observer<T>>();

    public void observe(Observer<T> o) {
        // Registering the same observer twice has no effect. A new observer is called at once with
        // the current value, which may be null.
        if (!this.observers.contains(o)) {
            this.observers.add(o);
            o.onChanged(this.value.get());
        }

    }
}
