/*
 * Marker interface that brings BaseColumns' _ID and _COUNT names into implementing classes.
 */
package app.playlist.db;

import android.provider.BaseColumns;

public interface BaseColumnsContract extends BaseColumns {
}
