/*
 * Writes a new sort_id for each given channel into the channel preferences provider as one batch.
 * Rows are matched by name and URL, and afterwards an optional callback runs. Rows that match
 * nothing are left as they are; no rows are inserted.
 */
package app.playlist.db;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.core.factory.Utils;
import ru.bellevio.android.iptv.common.provider.IptvProvider;

public class ApplySortOrderTask implements Runnable {
    public final ChannelStore store;
    /**
     * A raw list whose elements must be ChannelStore.ChannelSortItem. Any other element throws
     * ClassCastException while the batch is being built, before anything is written.
     */
    public final List entries;
    public final Runnable callback;

    public ApplySortOrderTask(ChannelStore store, List entries, Runnable callback) {
        this.store = store;
        this.entries = entries;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Uri uri = Utils.providerUris.channelPreferencesUri();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (Object object : entries) {
            ChannelStore.ChannelSortItem entry = (ChannelStore.ChannelSortItem) object;

            final ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri)
                    .withSelection("channel_name=? and channel_url=?", new String[]{entry.channelName, entry.channelUrl})
                    .withValue("sort_id", entry.sortId)
                    .build();
            operations.add(operation);
        }

        // A failed batch is only logged. The callback below still runs, so it cannot tell success
        // from failure.
        try {
            store.resolver.applyBatch(IptvProvider.authority, operations);
        } catch (Exception e) {
            Log.e("g", "", e);
        }

        // The callback may be null.
        if (callback != null)
            callback.run();
    }
}
