/*
 * Caches a loader's successful result and routes results to the PlaylistLoader listener; every
 * path casts this to PlaylistLoader, so only that subclass works here. onStartLoading redelivers a
 * cached result or starts a single load, deliverResult stores the result or reports the error, and
 * onReset clears both.
 */
package app.playlist.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class DataLoader<D, E> extends AsyncTaskLoader {
    public D result = null;
    /**
     * Set when forceLoad is called and cleared on delivery, so repeated starts during a running
     * load do not start another.
     */
    public boolean loadRequested = false;

    @Override
    public void onReset() {
        loadRequested = false;
        result = null;
    }

    public DataLoader(Context context) {
        super(context);
    }

    @Override
    public void onStartLoading() {
        if (result != null) {
            // A result that is already there goes straight to the listener
            PlaylistLoader loader = (PlaylistLoader) this;
            PlaylistLoader.PlaylistListener listener = loader.listener;
            if (listener != null) {
                listener.onLoaded((PlaylistLoader.CacheStatus) result);
            }
        } else if (!loadRequested) {
            loadRequested = true;
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Object res) {
        LoadResult<D, E> r = (LoadResult<D, E>) res;

        loadRequested = false;
        // A null second marks success. PlaylistLoader.buildErrorResult also returns this shape
        // when cached channels exist, so those failures arrive through onLoaded.
        if (r.second == null) {
            result = r.first;
            PlaylistLoader loader = (PlaylistLoader) this;
            PlaylistLoader.PlaylistListener listener = loader.listener;
            if (listener != null) {
                listener.onLoaded((PlaylistLoader.CacheStatus) result);
            }
        } else {
            // Any earlier result is kept, so a later start redelivers it instead of loading again.
            PlaylistLoader loader = (PlaylistLoader) this;
            PlaylistLoader.PlaylistListener listener = loader.listener;
            if (listener != null) {
                listener.onError((String) r.second);
            }
        }
    }
}
