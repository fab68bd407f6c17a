/*
 * Base application that sets up process-wide services, with subclasses naming the main activity.
 * The chosen language is applied to the base context before attaching, after which the logger and
 * multidex are installed. onCreate configures WorkManager, the playback service holder and the
 * import service, and defers the cast renderer manager to a main-thread post.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;

import androidx.multidex.MultiDex;
import androidx.work.WorkManager;

import app.core.playback.PlaybackServiceHolder;
import app.core.util.LocaleUtils;
import app.core.util.LogAdapter;
import app.util.AppLog;
import app.player.vlc.CastRendererManager;

import java.util.concurrent.Executors;

import ru.bellevio.android.iptv.common.loader.ImportService;

public abstract class IptvApplication extends Application {

    public abstract Class<?> getMainActivityClass();

    public static IptvApplication getApp(Activity context) {
        return (IptvApplication) context.getApplication();
    }

    public static IptvApplication getApp(Service context) {
        return (IptvApplication) context.getApplication();
    }

    @Override
    public void attachBaseContext(Context base) {
        Resources resources = base.getResources();
        Configuration configuration = resources.getConfiguration();
        // Applying the language before super.attachBaseContext makes every resource lookup of the
        // application use the chosen locale.
        base = LocaleUtils.applyLanguage(base, configuration);

        super.attachBaseContext(base);

        AppLog.logger = new LogAdapter();

        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.applyLanguage(this, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Manual initialization throws if WorkManager was already initialized; the single-thread
        // executor runs work one item at a time.
        WorkManager.initialize(
                this, new androidx.work.Configuration.Builder()
                        .setExecutor(Executors.newSingleThreadExecutor())
                        .build());

        PlaybackServiceHolder.init(this);

        // A Handler created in onCreate posts to the main looper, so the cast manager is created
        // after onCreate returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                CastRendererManager.getInstance(IptvApplication.this);
            }
        });

        ImportService.getInstance(this);
    }
}
