/*
 * Listener that registers itself on construction and, on the first of its watched events, runs
 * onCheck once and unregisters. Stopped or Error also unregister it, without onCheck unless they
 * are watched. The registry is held weakly, and removal is skipped once it has been collected.
 */
package e.a.a.a.a.l0.state;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Set;

public abstract class OneShotListener implements PlayerListener {
    public final WeakReference<ListenerRegistry> registryRef;
    public final Set<PlayerEvent> watchedEvents;

    @Override
    public final void onEvent(PlayerEvent state) {
        if (watchedEvents.contains(state)) {
            onCheck();
            ListenerRegistry registry = registryRef.get();
            if (registry != null) {
                registry.removeListener(this);
            }
        }

        if (state == PlayerEvent.Stopped || state == PlayerEvent.Error) {
            ListenerRegistry registry = registryRef.get();
            if (registry != null) {
                registry.removeListener(this);
            }
        }
    }

    public OneShotListener(ListenerRegistry registry, PlayerEvent eventState, PlayerEvent... eventStates) {
        this.registryRef = new WeakReference<>(registry);
        // EnumSet.of takes the first event separately, so at least one event must be watched.
        this.watchedEvents = EnumSet.of(eventState, eventStates);
        registry.addListener(this);
    }

    protected abstract void onCheck();
}
