/*
 * Upserts a channel's custom logo URI in channel preferences by name. Matching rows are updated;
 * otherwise a row holding only the name and logo is inserted.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.net.Uri;

import app.core.factory.Utils;

public class UpdateChannelLogoTask implements Runnable {
    public final ChannelStore store;
    public final Uri logoUri;
    public final String channelName;

    public UpdateChannelLogoTask(ChannelStore store, Uri logoUri, String channelName) {
        this.store = store;
        this.logoUri = logoUri;
        this.channelName = channelName;
    }

    @Override
    public void run() {
        final ContentValues values = new ContentValues();
        // logoUri must be non-null, or toString throws before anything is written.
        values.put("logo_uri", logoUri.toString());

        final Uri uri = Utils.providerUris.channelPreferencesUri();
        // Updates every row whose name matches, ignoring case through NOCASE, regardless of URL.
        if (store.resolver.update(uri, values, "channel_name=?", new String[] {channelName}) == 0) {
            values.put("channel_name", channelName);
            store.resolver.insert(uri, values);
        }
    }
}
