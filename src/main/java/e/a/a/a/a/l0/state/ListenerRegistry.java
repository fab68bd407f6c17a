package e.a.a.a.a.l0.state;

/**
 * Registry of player event listeners.
 */
public interface ListenerRegistry {
    /**
     * OneShotListener adds itself here on construction and removes itself after its event.
     */
    void addListener(PlayerListener listener);
    void removeListener(PlayerListener listener);
}
