/*
 * Upserts video preference values for a url in the provider's video_preferences path, on whatever
 * thread runs it. Matching rows are updated; when none match, a row is inserted.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.net.Uri;

import app.core.factory.Utils;

public class SaveVideoPreferencesTask implements Runnable {
    public final ChannelStore store;
    public final ContentValues values;
    public final String url;

    public SaveVideoPreferencesTask(ChannelStore store, ContentValues values, String url) {
        this.store = store;
        this.values = values;
        this.url = url;
    }

    @Override
    public void run() {
        final Uri uri = Utils.providerUris.baseUri.buildUpon().appendPath("video_preferences").build();

        // The url column is NOCASE, so the match ignores case.
        if (store.resolver.update(uri, values, "url=?",
                new String[]{url}) == 0) {
            // url is added only for the insert, which changes the values object this task holds.
            values.put("url", url);
            store.resolver.insert(uri, values);
        }
    }
}
