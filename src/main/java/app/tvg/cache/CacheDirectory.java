/*
 * Resolves a tvg folder under the app's external cache directory and creates the folder when it is
 * missing.
 */
package app.tvg.cache;

import android.content.Context;

import java.io.File;

/**
 * Directory of cached TV guide files.
 */
public class CacheDirectory {

    public final File cacheDir;

    public CacheDirectory(Context context) {
        this.cacheDir = ensureCacheDir(context);
    }

    public static File ensureCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            // External storage can be unavailable, so callers must accept a null directory.
            return null;
        }
        cacheDir = new File(cacheDir, "tvg");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
}
