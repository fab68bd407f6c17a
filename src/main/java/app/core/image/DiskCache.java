/*
 * Opens a size-limited LRU disk cache with two values per entry in the given directory. The size
 * limit is 2% of the filesystem's total size, kept between 5 MB and 50 MB. md5Hex builds the cache
 * keys from URLs.
 */
package app.core.image;

import android.os.StatFs;

import app.codec.HexCodec;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DiskCache {

    /* Disk cache */
    public final DiskLruCache cache;

    public DiskCache(File cacheDir) {
        DiskLruCache cache = null;
        try {
            long freeSpace;

            try {
                StatFs stat = new StatFs(cacheDir.getAbsolutePath());
                // This is the total size of the volume, not its free space; the cast to long keeps
                // the product from overflowing int. Example: a 16 GiB volume gives 17179869184 /
                // 50 ≈ 343 MB, which is clamped to 50 MB.
                freeSpace = (long) stat.getBlockCount() * stat.getBlockSize();
                // Set 2% for cache
                freeSpace /= 50;

            } catch (IllegalArgumentException ex) {
                // StatFs throws IllegalArgumentException for a path it cannot query, and then the
                // minimum of 5 MB is used.
                freeSpace = 5 * 1024 * 1024;
            }

            // Set limit from 5 MB to 50 MB
            freeSpace = Math.min(freeSpace, 50 * 1024 * 1024);
            freeSpace = Math.max(freeSpace, 5 * 1024 * 1024);
            // App version 1 and two values per entry; they match the URL and image slots used by
            // CacheBitmapFetcher.
            cache = DiskLruCache.open(cacheDir, 1, 2, freeSpace);
        } catch (IOException e) {
            // The cache stays null when it can't be opened
        }

        this.cache = cache;
    }

    public static String md5Hex(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Keys are the UTF-8 bytes of the input hashed with MD5 and then hex-encoded by
            // HexCodec.
            byte[] cryptBytes = digest.digest(string.getBytes("UTF-8"));
            return HexCodec.encodeHex(cryptBytes, false);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so neither catch can fire in
            // practice.
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
