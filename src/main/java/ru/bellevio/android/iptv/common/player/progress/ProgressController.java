/*
 * Builds a separate lifecycle that follows both the activity and the player, so that anything
 * observing it pauses while the screen is hidden or playback has stalled. The activity's pause and
 * resume update resumed, and player events update buffering and seeking. Each change recomputes
 * the registry state from all three flags.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;

import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerListener;

/**
 * Exposes its own lifecycle. It is RESUMED only while the activity is resumed and playback is not
 * buffering or seeking, otherwise CREATED. Observers on it are active only during those periods.
 */
public class ProgressController implements LifecycleOwner, LifecycleObserver, PlayerListener {
    public final FragmentActivity activity;

    public boolean resumed;
    public boolean buffering;
    public boolean seeking;

    public LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public ProgressController(FragmentActivity activity) {
        this.activity = activity;
        // Registering here routes the activity's ON_PAUSE and ON_RESUME to onPause and onResume.
        activity.getLifecycle().addObserver(this);
    }

    public final void updateLifecycleState() {
        // For example, resumed with seeking set gives CREATED, and once SeekEnd clears seeking
        // with nothing buffering it gives RESUMED.
        lifecycleRegistry.setCurrentState(resumed && !(buffering || seeking)
                ? Lifecycle.State.RESUMED
                : Lifecycle.State.CREATED);
    }

    @Override
    public void onEvent(PlayerEvent event) {
        switch (event) {
            case Buffering:
                buffering = true;
                break;

            case VisualPlaying:
                buffering = false;
                break;

            case SeekStart:
                seeking = true;
                break;

            case SeekEnd:
                seeking = false;
                break;

            // Any of these shows playback has moved on, so each clears buffering.
            case AudioOutputAttached:
            case VisualStarted:
            case Playing:
                buffering = false;
                break;
            // Other events change no flag and skip the state update.
            default:
                return;
        }

        updateLifecycleState();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        resumed = false;
        updateLifecycleState();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        resumed = true;
        updateLifecycleState();
    }
}
