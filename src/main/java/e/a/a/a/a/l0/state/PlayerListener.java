/*
 * Callback that receives each player event dispatched by ListenerDispatcher.
 */
package e.a.a.a.a.l0.state;

public interface PlayerListener {
    void onEvent(PlayerEvent event);
}
