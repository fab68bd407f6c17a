package app.core.image;

import a.d.a.j;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a bitmap from the disk cache first, then over HTTP, storing fresh downloads back in the
 * cache.
 */
public class CacheBitmapFetcher implements j {

    public final DiskCache diskCache;

    public CacheBitmapFetcher(@NonNull File cacheDir) {
        diskCache = new DiskCache(cacheDir);
    }

    @Override
    public j.a_2 a(Uri uri, int networkPolicy) throws IOException {
        String url = uri.toString();

        Bitmap result = null;
        a.c.a.a_2.e_2 snapshot = null;
        try {
            // Entry 0 holds the full URL and is compared, so a key collision never returns another
            // image. If the cache is null this throws and the catch falls back to the network.
            snapshot = this.diskCache.cache.a(DiskCache.md5Hex(url));
            if (snapshot != null && url.equals(snapshot.getString(0))) {
                InputStream cached = snapshot.a_5[1];
                if (cached != null) {
                    result = BitmapFactory.decodeStream(new BufferedInputStream(cached));
                }
            }
        } catch (Exception e) {
            // A broken cache entry is loaded from the network again
        } finally {
            if (snapshot != null) {
                // Closed on every path so the entry's streams are released.
                snapshot.close();
            }
        }
        if (result != null) {
            // The second argument is true only for a bitmap read from the cache.
            return new j.a_2(result, true);
        }

        HttpURLConnection conn = (HttpURLConnection) FileUtils.openConnection(new URL(uri.toString()));
        int responseCode = conn.getResponseCode();
        // Any status of 300 or more, redirects included, is an error; the connection is closed
        // before throwing.
        if (responseCode >= 300) {
            conn.disconnect();
            throw new j.b_2(responseCode + " " + conn.getResponseMessage(),
                    networkPolicy, responseCode);
        }

        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
        try {
             result = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) { }
        }

        // A body that does not decode leaves result null; nothing is cached and null is returned.
        if (result != null) {
            a.c.a.a_2.c_2 editor = null;
            try {
                // Same key as the lookup; a null cache throws here and lands in the catch below,
                // so the bitmap is still returned.
                editor = this.diskCache.cache.a(DiskCache.md5Hex(url), -1L);
                if (editor != null) {
                    OutputStreamWriter writer = null;
                    try {
                        writer = new OutputStreamWriter(editor.a(0), a.c.a.c_2.b);
                        writer.write(url);
                    } finally {
                        a.c.a.c_2.a(writer);
                    }

                    BufferedOutputStream out = null;
                    boolean compressed;
                    try {
                        out = new BufferedOutputStream(editor.a(1));
                        // PNG is lossless, so the quality value 100 is ignored.
                        compressed = result.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignore) { }
                        }
                    }

                    // Only a fully compressed bitmap is kept; a partial write is not committed.
                    if (compressed) {
                        // Commit the edit; on write errors the stale entry is removed
                        if (editor.c) {
                            editor.this$0.a(editor, false);
                            editor.this$0.c(editor.a_5.a_5);
                        } else {
                            editor.this$0.a(editor, true);
                        }
                    } else {
                        editor.a();
                    }
                }
            } catch (Exception e) {
                if (editor != null) {
                    try {
                        editor.a();
                    } catch (IOException ignore) { }
                }
            }
        }

        return new j.a_2(result, false);
    }
}
