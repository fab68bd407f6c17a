/*
 * Acts as Picasso's downloader and puts a disk cache in front of the network. Each URL maps to a
 * cache key made from its MD5 hex. An entry holds the URL as value 0 and the PNG-encoded bitmap as
 * value 1. On a cache hit the bitmap is decoded from value 1. On a miss the image is fetched over
 * HTTP, decoded, written back as a new entry, and returned with the fromCache flag set to false.
 */
package app.core.image;

import com.google.common.io.Closeables;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.Downloader;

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
import java.nio.charset.StandardCharsets;

public class CacheBitmapFetcher implements Downloader {

    public final DiskCache diskCache;

    public CacheBitmapFetcher(@NonNull File cacheDir) {
        diskCache = new DiskCache(cacheDir);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        String url = uri.toString();

        Bitmap result = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // If the disk cache could not be opened, cache is null and this call throws; the catch
            // below then sends the load to the network.
            snapshot = this.diskCache.cache.get(DiskCache.md5Hex(url));
            // Comparing the stored URL keeps two URLs whose keys collide from being served each
            // other's image.
            if (snapshot != null && url.equals(snapshot.getString(0))) {
                InputStream cached = snapshot.getInputStream(1);
                if (cached != null) {
                    result = BitmapFactory.decodeStream(new BufferedInputStream(cached));
                }
            }
        } catch (Exception e) {
            // A broken cache entry is loaded from the network again
        } finally {
            if (snapshot != null) {
                // The snapshot holds open streams on the entry, so it is closed on every path,
                // including after a decoding failure.
                snapshot.close();
            }
        }
        if (result != null) {
            return new Response(result, true);
        }

        HttpURLConnection conn = (HttpURLConnection) FileUtils.openConnection(new URL(uri.toString()));
        int responseCode = conn.getResponseCode();
        // Any status of 300 or more, redirects included, fails the load with a ResponseException;
        // the connection is released first.
        if (responseCode >= 300) {
            conn.disconnect();
            throw new ResponseException(responseCode + " " + conn.getResponseMessage(),
                    networkPolicy, responseCode);
        }

        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
        try {
             // decodeStream returns null for data that is not an image; such a result is not
             // cached and goes back in the Response as null.
             result = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) { }
        }

        if (result != null) {
            DiskLruCache.Editor editor = null;
            try {
                // edit returns null while another edit of the same key is open; caching is then
                // skipped and the bitmap is still returned.
                editor = this.diskCache.cache.edit(DiskCache.md5Hex(url));
                if (editor != null) {
                    OutputStreamWriter writer = null;
                    try {
                        writer = new OutputStreamWriter(editor.newOutputStream(0), StandardCharsets.UTF_8);
                        writer.write(url);
                    } finally {
                        // Passing true swallows an IOException on close, so a failed URL write
                        // does not abort the load.
                        Closeables.close(writer, true);
                    }

                    BufferedOutputStream out = null;
                    boolean compressed;
                    try {
                        out = new BufferedOutputStream(editor.newOutputStream(1));
                        // For PNG the quality value of 100 is ignored, because PNG is lossless.
                        compressed = result.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignore) { }
                        }
                    }

                    if (compressed) {
                        // Commit the edit; on write errors the stale entry is removed
                        editor.commit();
                    } else {
                        // A failed compress leaves value 1 incomplete, so the edit is dropped
                        // instead of being stored.
                        editor.abort();
                    }
                }
            } catch (Exception e) {
                // Any failure while caching throws away the half-written entry; the decoded bitmap
                // is still returned below.
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException ignore) { }
                }
            }
        }

        return new Response(result, false);
    }

    /**
     * Nothing to release: the disk cache stays open for the life of the process.
     */
    @Override
    public void shutdown() {
    }
}
