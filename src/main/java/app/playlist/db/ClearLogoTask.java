/*
 * Sets logo_uri to NULL on every channel preferences row, because no selection is given. It runs
 * synchronously on whatever thread calls run.
 */
package app.playlist.db;

import android.content.ContentValues;
import android.net.Uri;

import app.core.factory.Utils;

public class ClearLogoTask implements Runnable {
    public final ChannelStore store;

    public ClearLogoTask(ChannelStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        final ContentValues values = new ContentValues();
        // The cast selects the String overload of put, so a null value can be stored.
        values.put("logo_uri", (String) null);
        final Uri uri = Utils.providerUris.channelPreferencesUri();
        store.resolver.update(uri, values, null, null);
    }
}
