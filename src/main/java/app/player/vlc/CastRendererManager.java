/*
 * Finds the libVLC renderer that matches the connected Chromecast device, so VLC playback can be
 * cast to it. A connectivity receiver starts discovery when the network comes up and stops it when
 * the network goes down. Discovery work is posted to a handler on the playback background looper,
 * and each discoverer runs as a DiscovererTask on its own pool; their events add items to the
 * shared renderers list. When a cast session starts, connectRenderer waits for discovery, matches
 * the device name and completes rendererFuture, which findRenderer reads. Session end, stopped
 * discovery, or removal of the matched item complete it with null.
 */
package app.player.vlc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.Session;

import app.chromecast.NoOpCastListener;
import app.core.util.AppPrefs;
import app.future.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;
import org.videolan.libvlc.VLCEvent;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

public class CastRendererManager {

    /**
     * Singleton instance
     */
    public static CastRendererManager instance;

    public static String getLogTag() {
        return "a";
    }

    /**
     * List discoverers
     */
    public List<RendererDiscoverer> discoverers = new ArrayList<>();

    /**
     * List of renderers
     */
    public List<RendererItem> renderers = new CopyOnWriteArrayList<>();

    /**
     * Indicates if discoverers working
     */
    public volatile boolean discovering;

    /**
     * Single thread, so connectRenderer searches run one at a time in the order they were
     * submitted.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    // Connectivity

    public final Context context;
    public ConnectivityManager connectivityManager = null;
    public boolean connected;

    /**
     * Holds the matched renderer, or null when none is matched; findRenderer blocks on it, and
     * connectRenderer resets it before each search.
     */
    public SettableFuture<RendererItem> rendererFuture = new SettableFuture<>(null);

    // Only posted runnables are handled; plain messages are ignored
    public final Handler handler = new Handler(PlaybackService.backgroundLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });

    /**
     * Synchronized, so concurrent first calls create only one instance, and with it only one
     * receiver and one cast listener.
     */
    public static synchronized CastRendererManager getInstance(Context context) {
        if (instance == null) {
            instance = new CastRendererManager(context);
        }
        return instance;
    }

    public CastRendererManager(Context context) {
        // The application context is kept, so the registered receiver and the long-lived instance
        // hold no activity.
        this.context = context.getApplicationContext();

        // Registration of network changes

        try {
            ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(connectivityReceiver, filter);

            // Checks once right away. connected starts false, so an already live network starts
            // discovery here instead of waiting for a change broadcast.
            connectivityReceiver.checkConnectivity();

        } catch (Exception e) {
            // A failure is only logged; discovery then never starts from connectivity, only from
            // connectRenderer.
            Log.e(getLogTag(), "Error registering receiver " + e);
        }

        // Session state listener

        ChromecastService.getInstance(context).addListener(new NoOpCastListener() {
            @Override
            public void onSessionEnded(Session session, int error) {
                rendererFuture.complete(null);
            }

            @Override
            public void onSessionStarted(Session session, String sessionId) {
                // Each new session triggers a renderer search; the outcome is only logged, and
                // only when no device matched.
                connectRenderer((processed) -> {
                    if (!processed) {
                        Log.e(getLogTag(), "Can't connect to device");
                    }
                });
            }
        }, true);
    }

    // Discoverers

    public AtomicInteger pendingDiscoverers = new AtomicInteger();

    /**
     * Written on the handler thread and read by the connectRenderer worker, hence volatile; it
     * stays null until the first posted discovery run.
     */
    public volatile ExecutorService discoveryExecutor;

    /**
     * @see #discoverers
     */
    public final synchronized void startDiscovery() {
        // The flag makes repeated starts no-ops. Start and stop both post to the same handler, so
        // their work runs in the order the calls were made.
        if (discovering) {
            return;
        }

        discovering = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                LibVLC libVLC = LibVlcProvider.getLibVlc(context);
                RendererDiscoverer.Description[] discoverers = RendererDiscoverer.list(libVLC);

                // One thread per discoverer, so all discoverers run at the same time.
                discoveryExecutor = Executors.newFixedThreadPool(discoverers.length);

                // The counter is reset, then raised once per discoverer before that discoverer's
                // task is submitted. Each task lowers it when it finishes, so findRenderer sees a
                // value above zero while any task is still running.
                pendingDiscoverers.set(0);

                for (RendererDiscoverer.Description discoverer : discoverers) {
                    pendingDiscoverers.incrementAndGet();

                    RendererDiscoverer rendererDiscoverer =
                            new RendererDiscoverer(libVLC, discoverer.name);
                    CastRendererManager.this.discoverers.add(rendererDiscoverer);
                    discoveryExecutor.submit(new DiscovererTask(CastRendererManager.this, rendererDiscoverer));
                }

                // Already submitted tasks still run, but the pool takes no new work;
                // connectRenderer waits on its termination.
                discoveryExecutor.shutdown();
            }
        });
    }

    /**
     * @see #discoverers
     */
    public final synchronized void stopDiscovery() {
        if (!discovering)
            return;

        discovering = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each discoverer is stopped before it is released.
                for (RendererDiscoverer rendererDiscoverer : discoverers) {
                    rendererDiscoverer.stop();
                    rendererDiscoverer.release();
                }
                discoverers.clear();

                // Items are released and the list and the matched renderer cleared, so a later
                // lookup can't return a released renderer.
                for (RendererItem rendererItem : renderers) {
                    rendererItem.release();
                }
                renderers.clear();
                rendererFuture.complete(null);
            }
        });
    }

    /**
     * Renderer discoverers events
     */
    public RendererDiscoverer.EventListener eventListener = new RendererDiscoverer.EventListener() {
        @Override
        public void onEvent(VLCEvent event) {
            // The cast holds because this listener is set only on RendererDiscoverers, by
            // DiscovererTask.
            RendererDiscoverer.Event rendererDiscovererEvent = (RendererDiscoverer.Event) event;

            RendererItem rendererItem = rendererDiscovererEvent.getItem();

            switch (event.type) {
                case RendererDiscoverer.Event.ItemAdded:
                    // renderers is copy-on-write, so the matching loop in connectRenderer iterates
                    // a snapshot while discoverer threads keep adding.
                    renderers.add(rendererItem);
                    break;

                case RendererDiscoverer.Event.ItemDeleted:
                    renderers.remove(rendererItem);
                    // A matched renderer is dropped before it is released.
                    if (rendererFuture.value == rendererItem) {
                        rendererFuture.complete(null);
                    }
                    rendererItem.release();
                    break;
            }

        }
    };

    // Connectivity

    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }

        /**
         * Synchronized on the receiver, so the constructor's call and broadcast callbacks don't
         * interleave their reads and writes of connected.
         */
        public synchronized void checkConnectivity() {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean connected = activeNetwork != null && activeNetwork.isConnected();

            // Acts only on a change of state; repeated broadcasts that report the same state start
            // or stop nothing.
            if (connected != CastRendererManager.this.connected) {
                CastRendererManager.this.connected = connected;
                if (connected) {
                    startDiscovery();
                } else {
                    stopDiscovery();
                }
            }
        }
    }

    public RendererItem findRenderer() {
        ChromecastService service = ChromecastService.getInstance(context);
        // Without a cast connection it returns null at once, without waiting.
        if (!service.castConnected)
            return null;

        try {
            // Waits up to one minute while discoverers are still running, otherwise with a zero
            // timeout. A timeout or any other failure is logged, and null is returned.
            boolean waitingForDevice = pendingDiscoverers.get() > 0;
            return rendererFuture.get(waitingForDevice ? 1 : 0, TimeUnit.MINUTES);
        } catch (Exception e) {
            Log.e(getLogTag(), "Error getting RendererItem", e);
            return null;
        }
    }

    public void connectRenderer(Consumer<Boolean> processed) {
        // An already matched renderer is reused without a new search.
        if (rendererFuture.isDone() && rendererFuture.value != null) {
            processed.accept(true);
            return;
        }

        AppPrefs prefs = AppPrefs.getInstance(context);
        // When the preference is unset it counts as enabled.
        if (!prefs.prefs.getBoolean("cast_transcoding_enabled", true)) {
            processed.accept(false);
            return;
        }

        // Get device name

        ChromecastService chromecastService = ChromecastService.getInstance(context);
        final String deviceName = chromecastService.getDeviceName();
        if (deviceName == null)  {
            processed.accept(false);
            return;
        }

        // The last search's value is dropped, so lookups wait for this search.
        rendererFuture.queue.clear();
        rendererFuture.state.set(SettableFuture.FutureState.IN_PROGRESS);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Works through the shared instance, which is the one the session listener and the
                // receiver drive.
                CastRendererManager manager = CastRendererManager.getInstance(context);
                manager.startDiscovery();
                try {
                    // discoveryExecutor is null until the discovery work posted to the handler
                    // first runs; a countdown posted after that work runs once it has.
                    if (manager.discoveryExecutor == null) {
                        CountDownLatch discoveryPosted = new CountDownLatch(1);
                        manager.handler.post(discoveryPosted::countDown);
                        discoveryPosted.await();
                    }
                    // Waits at most 15 seconds. A discoverer that starts on its first try finishes
                    // after its 10-second listening sleep. One that needs a single retry takes 20
                    // seconds or more, so its later items may not be in the list yet.
                    if (!manager.discoveryExecutor.isTerminated()) {
                        manager.discoveryExecutor.awaitTermination(15, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Log.e(getLogTag(), "" + e);
                }

                boolean deviceFound = false;
                // The first renderer whose display name or name equals the device name, ignoring
                // case, wins.
                for (RendererItem rendererItem: manager.renderers) {
                    if (rendererItem.displayName.equalsIgnoreCase(deviceName) ||
                            rendererItem.name.equalsIgnoreCase(deviceName)) {
                        CastRendererManager.getInstance(manager.context).rendererFuture
                                .complete(rendererItem);
                        deviceFound = true;
                        break;
                    }
                }

                if (!deviceFound) {
                    Log.e(getLogTag(), "Can't find device " + deviceName);
                }

                // The callback runs on the executor thread, not the caller's.
                processed.accept(deviceFound);
            }
        });
    }
}
