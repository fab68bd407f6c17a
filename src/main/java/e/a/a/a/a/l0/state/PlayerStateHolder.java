/*
 * Keeps the current and previous PlayerState, updating them from each event before passing the
 * event on to listeners.
 */
package e.a.a.a.a.l0.state;

public abstract class PlayerStateHolder extends ListenerDispatcher {
    public PlayerState currentState;

    public PlayerState previousState;

    public PlayerStateHolder() {
        previousState = currentState = PlayerState.Idle;
    }

    public synchronized void updateState(PlayerEvent event) {
        PlayerState state = event.state;
        // Only a real change moves currentState into previousState; e.g. Opening then Buffering
        // both map to Loading, so previousState stays Idle.
        if (state != null && state != currentState) {
                previousState = currentState;
                currentState = state;
        }
    }

    public final synchronized PlayerState getCurrentState() {
        return currentState;
    }

    public final synchronized PlayerState getPreviousState() {
        return previousState;
    }

    @Override
    public void onEvent(PlayerEvent event) {
        updateState(event);
        super.onEvent(event);
    }

    /**
     * Goes through the overridable onEvent, so subclass handling applies to forwarded events.
     */
    public void forwardEvent(PlayerEvent event) {
        onEvent(event);
    }
}
