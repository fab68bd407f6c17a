/*
 * Runs one renderer discoverer: it attaches the manager's event listener, starts the discoverer
 * with retries, then listens for a fixed time. It lowers the manager's pending count when it ends.
 */
package app.player.vlc;

import org.videolan.libvlc.RendererDiscoverer;

public class DiscovererTask implements Runnable {

    public final CastRendererManager manager;
    public final RendererDiscoverer discoverer;

    public DiscovererTask(CastRendererManager manager, RendererDiscoverer discoverer) {
        this.manager = manager;
        this.discoverer = discoverer;
    }

    @Override
    public void run() {
        discoverer.setEventListener(manager.eventListener);

        try {
            int retryCount = 5;

            // There are up to five starts, each failure followed by 10 seconds of sleep. Five
            // failures take 50 seconds, and with the final wait the task runs for 60 seconds.
            while (retryCount-- > 0 && !discoverer.start()) {
                Thread.sleep(10000);
            }

            Thread.sleep(10000); // Wait for events about available renderers

        } catch (Exception e) {
            // Failure or interruption just ends this discoverer's run
        } finally {
            // In finally, so the count drops even when the task is interrupted or fails.
            manager.pendingDiscoverers.decrementAndGet();
        }
    }
}
