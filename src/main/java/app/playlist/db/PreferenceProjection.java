/*
 * Column list _id, key and value for queries on a key-value table.
 */
package app.playlist.db;

public class PreferenceProjection implements BaseColumnsContract {
    public static final String[] PROJECTION = new String[] {
            "_id",
            "key",
            "value",
    };
}
