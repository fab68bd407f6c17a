package ua.net.ku.deltatv;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. Robolectric keeps static fields from test to test in one sandbox, so the
 * process-wide state the app keeps (its singletons and WorkManager's) is dropped after each test, as
 * a new process would start without it.
 */
@RunWith(AppHost.class)
public abstract class AppTest {

    private static final String[] PROCESS_STATE = {
        "app.playlist.db.PlaylistPrefs.instance",
        "app.tasks.TaskQueue.instance",
        "app.epg.sync.EpgRepository.instance",
        "app.player.vlc.CastRendererManager.instance",
        "app.player.vlc.LibVlcProvider.libVlc",
        "app.core.util.AppPrefs.instance",
        "app.core.ProgramManager.instance",
        "app.core.image.IconResolver.instance",
        "app.core.image.IconLoader.instance",
        "app.core.image.IconLoader.picassoInstance",
        "ru.bellevio.android.iptv.common.chromecast.ChromecastService.instance",
        "ru.bellevio.android.iptv.common.loader.ImportService.instance",
        "e.a.a.a.a.parentalcontrol.LockTimer.editLockInstance",
        "e.a.a.a.a.parentalcontrol.LockTimer.longLockInstance",
        "com.google.android.gms.cast.framework.CastContext.instance",
    };

    /**
     * On Android the launcher activity is created (and with it the Cast service, on the main thread)
     * before the service the application binds; here the bound service comes first, and its
     * background thread would create the Cast service off the main thread and die.
     */
    @Before
    public void startAsOnAndroid() {
        ru.bellevio.android.iptv.common.chromecast.ChromecastService.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication());
        // As on Android, the app runs in its default process, where WorkManager runs its work.
        org.robolectric.shadows.ShadowApplication.setProcessName(
                org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }

    /** Idles the main looper until done, polling for a background thread, then once more. */
    static void idleUntil(BooleanSupplier done) throws Exception {
        idleUntil(300, done);
    }

    static void idleUntil(int tries, BooleanSupplier done) throws Exception {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of this query, each with its columns joined by '|'. */
    static List<String> rows(Uri uri, String[] columns, String selection, String sortOrder, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, columns, selection, args, sortOrder)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @After
    public void dropProcessState() throws Exception {
        // The process ends with its threads: the EPG-source observer hears no more and ends its
        // work, which would else make the next test's ImportService on its thread, without a looper.
        ru.bellevio.android.iptv.common.loader.ImportService imports =
                ru.bellevio.android.iptv.common.loader.ImportService.instance;
        if (imports != null && imports.observer != null) {
            imports.context.getContentResolver().unregisterContentObserver(imports.observer);
            imports.observer.executor.shutdown();
            imports.observer.executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        for (String name : PROCESS_STATE) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        ru.bellevio.android.iptv.common.AbstractChannelsActivity.lastRefreshTime = 0;
        // The channel lists of this test's screens, which are never stopped, stop hearing of imports.
        app.epg.sync.EpgUpdateNotifier.listeners.clear();
        app.core.playback.PlaybackServiceHolder.instance.reset();
        // Whatever waited on this test's service waits no more.
        app.core.playback.PlaybackServiceHolder.instance.serviceLiveData = new androidx.lifecycle.MutableLiveData<>();
        // FileProvider keeps the folders of the app it first served.
        Field fileProviderPaths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderPaths.get(null)).clear();

        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        Field delegatedInstance = WorkManagerImpl.class.getDeclaredField("sDelegatedInstance");
        defaultInstance.setAccessible(true);
        delegatedInstance.setAccessible(true);
        WorkManagerImpl old = (WorkManagerImpl) defaultInstance.get(null);
        if (old != null) {
            Configuration configuration = old.getConfiguration();
            for (Executor executor : new Executor[] {configuration.getExecutor(), configuration.getTaskExecutor()}) {
                if (executor instanceof ExecutorService) {
                    ((ExecutorService) executor).shutdownNow();
                    ((ExecutorService) executor).awaitTermination(5, TimeUnit.SECONDS);
                }
            }
            old.getWorkDatabase().close();
        }
        defaultInstance.set(null, null);
        delegatedInstance.set(null, null);
    }
}
