/*
 * Turns a channel's icon field or name into an icon URL. resolveUrl passes URLs and readable
 * absolute file paths straight through, and otherwise asks lookupIcon. On first use, lookupIcon
 * loads a gzipped name-to-URL map, from a locally synced copy or else straight from the network,
 * and keeps it in iconMap. Both map loaders read the same format through openMapStream. getIconUrl
 * builds a per-density image URL from a path for the IconCache interface.
 */
package app.core.image;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import app.core.util.FileSync;
import app.names.ChannelNameCleaner;
import app.names.IconCache;
import app.names.NameMap;
import app.tasks.PendingTask;
import app.tasks.TaskQueue;
import app.util.FileUtils;
import app.util.StringUtils;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class IconResolver implements IconCache {
    public static IconResolver instance;

    /**
     * Stays null until the first lookupIcon call, which then fills it.
     */
    public Map<String, String> iconMap = null;
    public final Random random = new Random();

    /**
     * One instance is kept for the process, and it keeps the context given on the first call.
     */
    public static synchronized IconResolver getInstance(Context context) {
        if (instance == null) {
            instance = new IconResolver(context);
        }
        return instance;
    }

    public final Context context;

    public IconResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns null when neither the icon text nor the name finds a map entry.
     */
    public String resolveUrl(String icon, String name) {
        if (URLUtil.isValidUrl(icon)) {
            return icon;
        }

        if (icon != null && icon.startsWith("/")) {
            File file = new File(icon);
            if (file.exists() && file.canRead()) {
                return Uri.fromFile(file).toString();
            }
        }

        String url = lookupIcon(icon);

        if (url == null) {
            url = lookupIcon(name);
        }

        if (url == null) {
            // The report text is the name, followed by the icon in brackets when one was given.
            String str = icon != null ? name + " [" + icon + "]" : name;
            // Report a small sample of missing icons
            if (random.nextInt(1000) == 0) {
                TaskQueue queue = TaskQueue.getInstance();
                String locale = Locale.getDefault().toString();
                queue.post(new PendingTask(queue, "Missing icons", locale, str, 0));
            }
        }

        return url;
    }

    public static URL getMapUrl() throws MalformedURLException, URISyntaxException {
        URI uri = new URI("http", "icons.example", "/channels/android/map.gz", null);
        return new URL(uri.toASCIIString());
    }

    public final String lookupIcon(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }

        Map<String, String> map = iconMap;
        if (map == null) {
            try {
                URL url = getMapUrl();
                // The synced copy lives in a map folder under the app cache directory. A missing
                // file or any error here leaves map null and moves on to the network.
                File dir = new File(context.getCacheDir(), MAP_DIR);
                File file = new FileSync(dir, url, context, "iconmap")
                        .ensureLocal();
                if (file != null && file.exists()) {
                    map = loadMapFile(file);
                }
            } catch (Throwable t) {
                Log.w("e", "Failed to read icons map", t);
            }
            if (map == null) {
                try {
                    map = loadMapFromUrl(getMapUrl());
                } catch (Throwable th) {
                    Log.w("e",
                            "Failed to read icons map from network", th);
                    // An empty map is stored, so later lookups simply miss instead of downloading
                    // again.
                    map = Collections.emptyMap();
                }
            }
            iconMap = map;
        }

        String value = StringUtils.normalize(name);
        String key = ChannelNameCleaner.cleanTitle(value);

        String url = map.get(key);
        if (url == null) {
            // Retry without a trailing " +N" / " -N" number suffix
            String nameWithoutNumber = null;
            boolean number = false;
            // Walks back over trailing digits. For Sport +1, i=7 sees 1 and i=6 sees + with a
            // space before it, so the retry name is Sport. The loop stops at i=2 so that i-1 stays
            // inside the string. A name with no trailing digits, or with no space before the sign,
            // gives no retry.
            for (int i = value.length() - 1; i > 1; i--) {
                char ch = value.charAt(i);
                if (!Character.isDigit(ch)) {
                    if (number && (ch == '+' || ch == '-') && value.charAt(i - 1) == ' ') {
                        nameWithoutNumber = value.substring(0, i - 1);
                    }
                    break;
                }
                number = true;
            }
            if (nameWithoutNumber != null) {
                key = ChannelNameCleaner.cleanTitle(nameWithoutNumber);
                url = map.get(key);
            }
        }
        if (url == null) {
            // The last try strips suffixes from whichever key was tried last, which is the
            // number-free key when that retry ran.
            String trimmed = ChannelNameCleaner.stripSuffixes(key);
            url = map.get(trimmed);
        }
        return url;
    }

    /**
     * Reads an int count, then that many String key and value pairs. Any failure logs, deletes the
     * file and returns null, which makes lookupIcon go to the network instead.
     */
    public static NameMap loadMapFile(File file) {
        InputStream is = null;
        ObjectInputStream in = null;

        try {
            is = new FileInputStream(file);

            in = openMapStream(is);

            int count = in.readInt();

            NameMap m = new NameMap(count);

            for (int i = 0; i < count; i++) {
                String key = (String) in.readObject();
                String value = (String) in.readObject();
                m.put(key, value);
            }
            return m;
        } catch (Throwable t) {
            Log.w("e", "Failed to load icon map from " + file, t);
            file.delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException io) {
                    // Ignore
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    // Ignore
                }
            }
        }

        return null;
    }

    /**
     * Reads the same format as loadMapFile, but errors propagate to the caller and nothing is
     * deleted.
     */
    public static NameMap loadMapFromUrl(URL url)
            throws IOException, ClassNotFoundException {
        NameMap m = null;

        InputStream is = null;
        ObjectInputStream in = null;

        try {
            is = FileUtils.openStream(url);

            in = openMapStream(is);

            int count = in.readInt();

            m = new NameMap(count);

            for (int i = 0; i < count; i++) {
                String key = (String) in.readObject();
                String value = (String) in.readObject();
                m.put(key, value);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException io) {
                    // Ignore
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    // Ignore
                }
            }
        }

        return m;
    }

    /**
     * Gunzips the stream and deserializes only String objects. Any other class, or any proxy
     * class, fails with InvalidClassException, which the loaders treat like any other read error.
     */
    private static ObjectInputStream openMapStream(InputStream is) throws IOException {
        return new ObjectInputStream(new GZIPInputStream(is)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "Unexpected class in icon map");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in icon map");
            }
        };
    }

    private static final String MAP_DIR = "map";

    /**
     * Null stays null and full URLs pass through. Otherwise the path is placed in a density folder
     * and given a .png ending. Densities other than 120, 160, 240, 320 and 480 become 480, so path
     * abc at 213 gives /channels/android/480/abc.png. SneakyThrows lets the URISyntaxException
     * from new URI escape unchecked.
     */
    @Override
    @SneakyThrows
    public String getIconUrl(String path, int density) {
        if (path == null) {
            return null;
        }

        if (URLUtil.isValidUrl(path)) {
            return path;
        }

        if (density != 120 && density != 160 && density != 240
                && density != 320 && density != 480) {
            density = 480;
        }

        URI uri = new URI("http", "icons.example",
                "/channels/android/" + density + "/" + path + ".png", null);
        return uri.toASCIIString();
    }
}
