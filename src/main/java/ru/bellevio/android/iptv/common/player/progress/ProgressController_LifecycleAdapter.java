/*
 * Sends the activity's ON_RESUME and ON_PAUSE to the controller's onResume and onPause; ON_ANY
 * dispatches and other events do nothing.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ProgressController_LifecycleAdapter implements GeneratedAdapter {

    public final ProgressController controller;

    public ProgressController_LifecycleAdapter(ProgressController controller) {
        this.controller = controller;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // With a logger, the call runs only if the logger approves it, so the method does not
            // run twice for one event; without a logger it always runs.
            if (!hasLogger || logger.approveCall("onResume", 1)) {
                controller.onResume();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onPause", 1)) {
                controller.onPause();
            }
            return;
        }
    }
}
