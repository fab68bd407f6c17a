/*
 * Holds the app's ContentResolver for channel and video preference storage. It also owns one
 * background thread, shared by every instance, on which posted writes run one at a time in posting
 * order. nextSortId queries synchronously on the caller's thread, while updateIntColumn queues an
 * upsert and returns at once.
 */
package app.playlist.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import app.core.factory.Utils;

public class ChannelStore {
    public final ContentResolver resolver;
    /**
     * Created and started once at class load and never quit. Every ChannelStore queues work on
     * this same looper.
     */
    public static Handler backgroundHandler;

    static {
        HandlerThread thread = new HandlerThread("DbHelperThread");
        thread.start();

        backgroundHandler = new Handler(thread.getLooper());
    }

    public ChannelStore(Context context) {
        resolver = context.getContentResolver();
    }

    public int nextSortId() {
        // COALESCE turns the NULL from MAX on an empty table, or on a table with all sort_id
        // values NULL, into 0. For example, a largest sort_id of 4 gives 5.
        final Cursor cursor = resolver.query(Utils.providerUris.channelPreferencesUri(),
                new String[]{"COALESCE(MAX(sort_id)+1,0)"}, null, null, null);

        final int sortId;
        // A null cursor or one with no rows yields 0.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            sortId = cursor.getInt(0);
            cursor.close();
        } else {
            sortId = 0;
        }

        return sortId;
    }

    /**
     * Upserts one column of the video_preferences row for url on the background thread. The write
     * happens after this method returns.
     */
    public void updateIntColumn(String url, String columnName, int newValue) {
        final ContentValues values = new ContentValues();
        values.put(columnName, newValue);
        backgroundHandler.post(new SaveVideoPreferencesTask(this, values, url));
    }

    /**
     * Holds one channel's new position, applied by ApplySortOrderTask.
     */
    public static class ChannelSortItem {
        public final String channelName;
        public final String channelUrl;
        public final int sortId;

        public ChannelSortItem(String channelName, String channelUrl, int sortId) {
            this.channelName = channelName;
            this.channelUrl = channelUrl;
            this.sortId = sortId;
        }
    }
}
