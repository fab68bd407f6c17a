package app.core.playback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.player.PlaybackService;

/**
 * Process-wide holder for the bound PlaybackService, published through serviceLiveData once the
 * connection arrives.
 */
public final class PlaybackServiceHolder {

    public static final PlaybackServiceHolder instance = new PlaybackServiceHolder();

    public MutableLiveData<PlaybackService> serviceLiveData = new MutableLiveData<>();

    public volatile boolean connected;
    public volatile boolean bound;

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Uses the same monitor as the synchronized reset and bindService, so connection state
            // changes never interleave.
            synchronized (PlaybackServiceHolder.instance) {
                connected = true;

                PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) iBinder;
                final PlaybackService playbackService = binder.getService();
                serviceLiveData.setValue(playbackService);
                // Once connected, bound is cleared and connected alone keeps bindService from
                // binding again.
                bound = false;
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Clears both flags and the LiveData's service, so the next bindService call binds
            // afresh.
            reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            reset();
        }
    };

    public static void init(Application application) {
        Context applicationContext = application.getApplicationContext();
        instance.bindService(applicationContext);
    }

    /**
     * Run action when PlaybackService is ready.
     * If the context is a LifecycleOwner, waiting for the service follows its lifecycle.
     *
     * @param context The context.
     * @param consumer a consumer of the service.
     */
    public static void whenServiceReady(Context context, Consumer<PlaybackService> consumer) {
        // Bind will do nothing if PlaybackService is already bound.
        instance.bindService(context);

        final PlaybackService service = getService();
        if (service != null) {
            consumer.accept(service);
            return;
        }

        Observer<PlaybackService> observer = new Observer<PlaybackService>() {
            @Override
            public void onChanged(@Nullable PlaybackService playbackService) {
                if (playbackService != null) {
                    try {
                        consumer.accept(playbackService);
                    }
                    finally {
                        // The observer removes itself after the first non-null service, so the
                        // consumer runs at most once. Removal is in finally, so a throwing
                        // consumer still detaches it.
                        instance.serviceLiveData.removeObserver(this);
                    }
                }
            }
        };

        // With a LifecycleOwner the observer is dropped when the owner is destroyed, and the
        // consumer may then never run. Other contexts wait until a service arrives.
        if (context instanceof LifecycleOwner) {
            instance.serviceLiveData.observe((LifecycleOwner) context, observer);
        }
        else {
            instance.serviceLiveData.observeForever(observer);
        }
    }

    /**
     * Get PlaybackService instance.
     * May return null if the service is not connected.
     *
     * @return PlaybackService
     */
    @Nullable
    public static PlaybackService getService() {
        return instance.serviceLiveData.getValue();
    }

    public final synchronized void reset() {
        connected = false;
        bound = false;
        // After this, getService returns null until the next connection sets the LiveData again;
        // observers waiting on it stay attached.
        serviceLiveData.setValue(null);
    }

    public final synchronized void bindService(Context context) {
        // No new bind while one is pending or the service is connected.
        if(connected || bound)
            return;

        try {
            // A false result leaves bound false, so a later call tries again.
            bound = context.bindService(new Intent(context, PlaybackService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {
            // A failed bind is only logged, and the flags stay unchanged.
            Log.e("b0", "", e);
        }
    }
}
