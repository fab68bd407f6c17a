/*
 * Upserts a channel's favorite flag in channel preferences, keyed by name and URL. Matching rows
 * are updated; when none match, one row is inserted with the same values.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.net.Uri;

import app.core.factory.Utils;

public class SaveChannelTask implements Runnable {
    public final ChannelStore store;
    public final String channelName;
    public final String channelUrl;
    public final boolean favorite;

    public SaveChannelTask(ChannelStore store, String channelName, String channelUrl, boolean favorite) {
        this.store = store;
        this.channelName = channelName;
        this.channelUrl = channelUrl;
        this.favorite = favorite;
    }

    @Override
    public void run() {
        final ContentValues values = new ContentValues();
        values.put("channel_name", channelName);
        values.put("channel_url", channelUrl);
        values.put("favorite", favorite);

        // A new favorite gets the next free sort_id and goes to the end of the order; for example,
        // a largest sort_id of 4 gives 5. Unfavoriting leaves sort_id unchanged.
        if (favorite)
            values.put("sort_id", store.nextSortId());

        final Uri uri = Utils.providerUris.channelPreferencesUri();
        // The name match ignores case through the column's NOCASE collation; the URL match does
        // not.
        if (store.resolver.update(uri, values, "channel_name=? and channel_url=?", new String[]{channelName, channelUrl}) == 0)
            store.resolver.insert(uri, values);
    }
}
