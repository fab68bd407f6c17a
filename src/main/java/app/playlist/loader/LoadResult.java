/*
 * Immutable pair returned by these loaders: first holds the data, second an error message or
 * warnings, with a null second meaning success to DataLoader.
 */
package app.playlist.loader;

public class LoadResult<D, E> {
    public final D first;
    public final E second;

    public LoadResult(D first, E second) {
        this.first = first;
        this.second = second;
    }
}
