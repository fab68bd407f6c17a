/*
 * Passes each event to the registered listeners in registration order. The copy-on-write list lets
 * a listener remove itself during dispatch, as OneShotListener does. addIfAbsent ignores
 * duplicates, and a null listener throws.
 */
package e.a.a.a.a.l0.state;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerDispatcher implements PlayerListener, ListenerRegistry {
    public final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(PlayerListener listener) {
        listeners.addIfAbsent(Objects.requireNonNull(listener));
    }

    @Override
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onEvent(PlayerEvent event) {
        for (PlayerListener listener : listeners)
            listener.onEvent(event);
    }
}
