/*
 * Upserts the parental_control flag for a channel name in channel preferences. Matching rows are
 * updated; otherwise a row holding only the name and flag is inserted.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.net.Uri;

import app.core.factory.Utils;

public class SetParentalControlTask implements Runnable{
    public final ChannelStore store;
    public final boolean parentalControl;
    public final String channelName;

    public SetParentalControlTask(ChannelStore store, boolean parentalControl, String channelName) {
        this.store = store;
        this.parentalControl = parentalControl;
        this.channelName = channelName;
    }

    @Override
    public void run() {
        final ContentValues values = new ContentValues();
        values.put("parental_control", parentalControl);

        final Uri uri = Utils.providerUris.channelPreferencesUri();
        // Matches by name only, ignoring case through NOCASE. Every row with that name is updated,
        // whatever its URL.
        if (store.resolver.update(uri, values, "channel_name=?", new String[] {channelName}) == 0) {
            values.put("channel_name", channelName);
            store.resolver.insert(uri, values);
        }
    }
}
