package ua.net.ku.deltatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.catchup.CatchupHelper;
import app.playlist.db.PlaylistPrefs;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import ru.bellevio.android.iptv.common.AbstractChannelsActivity;
import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * The start command: Robolectric as the app's host. It starts the app as Android would (the
 * manifest's application, then the launcher activity), waits until the current playlist has loaded,
 * writes a screenshot to target/screen.png and prints the screen's visible text.
 * -Dplaylist=URL makes URL the current playlist through the app's playlist store.
 */
@RunWith(AppHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // As on Android, the app runs in its default process, where WorkManager runs its work.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        String url = System.getProperty("playlist");
        if (url != null) {
            PlaylistPrefs prefs = PlaylistPrefs.getInstance(app);
            prefs.saveRecentPlaylist(new Playlist(-1, url, url, StringUtils.EMPTY, CatchupHelper.DEFAULT_SETTINGS),
                    System.currentTimeMillis());
            prefs.setPlaylistUrl(url);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // Until the playlist's tabs are shown, or the screen shows why they could not be.
        AbstractChannelsActivity screen = (AbstractChannelsActivity) activity;
        for (int i = 0; i < 600 && screen.pagerAdapter.getCount() == 0 && !screen.emptyState.empty; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Visible text:");
        printText(root);
    }

    private static void printText(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
