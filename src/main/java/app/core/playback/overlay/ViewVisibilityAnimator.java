/*
 * Fades a view in or out over 500 ms, sets its visibility and enabled state at the right moments,
 * and runs the showAction or hideAction callback. While an animation is pending, forcedVisible
 * holds its target, and isVisible reports that target instead of the on-screen state. A repeated
 * call toward the same target therefore runs the callback again but does not restart the fade.
 * Each new call cancels any running animation before starting its own.
 */
package app.core.playback.overlay;

import android.animation.Animator;
import android.view.View;

public class ViewVisibilityAnimator {
    public final View view;

    /**
     * Shared no-op default, so both callbacks can be run without null checks unless a caller
     * assigns null.
     */
    public static final Runnable NOOP_RUNNABLE = new Runnable() {
        @Override public void run() {}
    };

    public Runnable showAction = NOOP_RUNNABLE;
    public Runnable hideAction = NOOP_RUNNABLE;

    // Set to true or false while an animation towards visible or hidden
    // is running, null otherwise.

    public Boolean forcedVisible;

    public ViewVisibilityAnimator(View view) {
        this.view = view;
    }

    /**
     * A pending target wins. Otherwise View.isShown decides, which also requires every ancestor to
     * be visible and the view to be attached.
     */
    public boolean isVisible() {
        Boolean forced = forcedVisible;
        if (forced != null) {
            return forced;
        } else {
            return view.isShown();
        }
    }

    public boolean setVisibleAnimated(final boolean visible) {
        // Already at or heading to the target: no animation starts, but the matching callback
        // still runs, and false reports that nothing started.
        if (isVisible() == visible) {
            (visible ? showAction : hideAction).run();
            return false;
        }

        // Cancelling fires the old listener's cancel callback, which clears forcedVisible. The old
        // end callback then skips the hide steps, so an interrupted fade-out never sets GONE.
        view.animate().cancel();

        view.animate().alpha(visible ? 1f : 0f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {

                    // GONE takes the view out of layout. Enabled mirrors visibility, so a hidden
                    // view cannot be clicked.
                    private void applyVisibility(boolean visible) {
                        int flags = visible ? View.VISIBLE : View.GONE;
                        view.setVisibility(flags);
                        view.setEnabled(visible);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        forcedVisible = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // forcedVisible is non-null only when the animation was not cancelled. A
                        // completed hide runs hideAction first, then sets GONE.
                        if (forcedVisible != null) {
                            if (!visible) {
                                hideAction.run();
                                applyVisibility(false);
                            }
                            forcedVisible = null;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            // Alpha is reset to 0 before the view becomes VISIBLE. A view that was
                            // GONE at alpha 1 would otherwise flash fully opaque before fading.
                            view.setAlpha(0.0f);
                            applyVisibility(true);
                            showAction.run();
                        }
                    }
                });

        // Set after the animation is configured. The start callback runs on a later frame, so it
        // already sees this value.
        forcedVisible = visible;
        return true;
    }

}
