/*
 * Wraps a Lookup, and its builder owns an Updater bound to a newly created LookupIndex.
 */
package app.epg.index;

public class IndexHolder {
    public final Lookup index;
    public static final Long ZERO = 0L;

    public IndexHolder(final Lookup index) {
        this.index = index;
    }

    public static IndexHolderBuilder newBuilder() {
        return new IndexHolderBuilder();
    }

    public static final class IndexHolderBuilder {

        /**
         * Updater is an inner class, so it writes into the LookupIndex created on this line.
         */
        public final LookupIndex.Updater updater = new LookupIndex().new Updater();

    }
}
