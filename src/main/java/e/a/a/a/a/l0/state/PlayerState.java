/*
 * Coarse player states; isPlayingOrShowing groups the two active ones.
 */
package e.a.a.a.a.l0.state;

public enum PlayerState {
    Idle, Loading, Playing, Paused, Showing;

    public boolean isPlayingOrShowing() {
        return this == Playing || this == Showing;
    }
}
