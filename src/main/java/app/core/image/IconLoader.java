/*
 * Loads channel icons into ImageViews through a shared Picasso instance whose downloader caches
 * images in an "icons" directory. That directory sits under the external cache, or the internal
 * one when no external cache is available. loadIcon turns the view's layout size into a pixel
 * width and asks IconCache for a URL. It shows a LetterDrawable of the channel name while the
 * image loads, or in place of the image when there is no URL. Views keep their LetterDrawable in
 * their tag so it can be reused.
 */
package app.core.image;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import app.core.util.FileDeleteThread;
import app.names.IconCache;

import java.io.File;

/**
 * Load icons for channels.
 */
public class IconLoader {
    public static IconLoader instance;
    public static Picasso picassoInstance;

    public final IconCache iconCache;
    public final Picasso picasso;

    public static Picasso getPicasso(Context context) {
        // Picasso is built once and every later call returns the same instance.
        if (picassoInstance != null) return picassoInstance;

        Context context2 = context.getApplicationContext();
        if (context2 == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        Context appContext = context2.getApplicationContext();

        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache directory is used instead.
        final File externalCacheDir = context2.getExternalCacheDir();
        File storage = externalCacheDir != null ? externalCacheDir : context2.getCacheDir();

        File outdatedIconsDir = new File(storage, "image");
        // The old "image" directory is deleted on a background thread so startup does not wait on
        // the file system.
        if (outdatedIconsDir.exists()) {
            // Remove outdated icons directory
            new FileDeleteThread("deleteOldIconsDir", outdatedIconsDir).start();
        }

        File iconsDir = new File(storage, "icons");
        if (!iconsDir.exists()) {
            iconsDir.mkdirs();
        }
        {
            CacheBitmapFetcher downloader = new CacheBitmapFetcher(iconsDir);
            picassoInstance = new Picasso.Builder(appContext).downloader(downloader).build();
        }
        return picassoInstance;
    }

    public static synchronized IconLoader getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton does not hold on to an Activity.
            instance = new IconLoader(context.getApplicationContext());
        }

        return instance;
    }

    public IconLoader(Context context) {
        iconCache = IconResolver.getInstance(context);
        picasso = getPicasso(context);
    }

    public void loadIcon(String channelName, String iconName, ImageView imageView) {
        // The larger side sets the size; both come out negative for WRAP_CONTENT (-2), which makes
        // this throw.
        int width = Math.max(getInnerHeight(imageView), getInnerWidth(imageView));
        if (width <= 0) {
            throw new IllegalArgumentException("Can't calculate required icon size");
        }
        // Multiplying before dividing keeps precision in integer math: 96 becomes 96 × 160 =
        // 15360, and 15360 / 48 = 320.
        width *= 160;
        width /= 48;

        String url = null;

        try {
            url = iconCache.getIconUrl(iconName, width);
        } catch (Exception e) {
            // Show the letter placeholder instead
        }

        // The tag must be a LetterDrawable or null; any other tag object makes this cast throw.
        LetterDrawable stub = (LetterDrawable) imageView.getTag();

        if (stub == null) {
            stub = new LetterDrawable(channelName);
            imageView.setTag(stub);
        } else {
            // A reused view keeps its drawable, and only the letter source is updated to the new
            // channel.
            stub.name = channelName;
        }

        Picasso p = this.picasso;
        if (url != null) {
            RequestCreator picture = p.load(url);
            picture.placeholder(stub);
            // fit() waits until the view is measured and then resizes the image to its bounds.
            picture.fit();
            picture.centerInside();
            // Do not add any transformation for http://pl.ottg.tv:80/
            // as the logo already has rounded rect
            if (!url.startsWith("http://pl.ottg.tv:80/")) {
                picture.transform(RoundRectTransform.INSTANCE);
            }
            picture.into(imageView, null);
        } else {
            // Cancelling stops an earlier request for a recycled view from replacing the
            // placeholder later.
            p.cancelRequest(imageView);
            imageView.setImageDrawable(stub);
        }
    }

    public final int getInnerHeight(View imageView) {
        final int paddings = imageView.getPaddingTop()
                + imageView.getPaddingBottom();

        final ViewGroup.LayoutParams params = imageView.getLayoutParams();

        int size;
        // MATCH_PARENT takes the parent's inner height, walking up the tree; at a root whose
        // parent is not a View, the raw -1 is used.
        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            ViewParent parent = imageView.getParent();
            if (parent instanceof View) {
                size = getInnerHeight(((View) parent));
            } else {
                size = params.height;
            }
        } else {
            // An exact size in pixels, or WRAP_CONTENT (-2), which yields a negative result.
            size = params.height;
        }

        // Example: a height of 100 with top and bottom padding of 8 each returns 84.
        return size - paddings;
    }

    /**
     * Works like getInnerHeight, but with width and left and right padding.
     */
    public final int getInnerWidth(View imageView) {
        final int paddings = imageView.getPaddingLeft()
                + imageView.getPaddingRight();

        final ViewGroup.LayoutParams params = imageView.getLayoutParams();

        int size;
        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            ViewParent parent = imageView.getParent();
            if (parent instanceof View) {
                size = getInnerWidth(((View) parent));
            } else {
                size = params.width;
            }
        } else {
            size = params.width;
        }

        return size - paddings;
    }
}
