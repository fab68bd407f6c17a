/*
 * Rewrites all channel names of one source: every name row whose channel belongs to the source is
 * deleted, then one row per map entry is inserted linking the name to its channel id.
 */
package app.epg.sync;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import app.tvg.cache.ChannelState;
import app.tvg.cache.SourceState;
import app.core.factory.Utils;

import java.util.Map;

public class UpdateChannelNamesTask implements Runnable {

  public final DatabaseHelper helper;
  public final SourceState source;
  public final Map<String, ChannelState> channelNames;

  public UpdateChannelNamesTask(
      DatabaseHelper helper,
      SourceState source,
      Map<String, ChannelState> names) {
    this.helper = helper;
    this.source = source;
    this.channelNames = names;
  }

  @Override
  public void run() {
    try {
      final Uri uri = Utils.getChannelNamesUri();
      // The subquery matches names by their channel's source, so names of the source missing from
      // the map are removed too.
      helper.resolver.delete(
          uri,
          "channel_id IN (SELECT _id FROM channel_identifiers WHERE source_id=?)",
          new String[]{String.valueOf(source.sourceId)});
      int i = 0;
      // One slot per map entry, filled in iteration order by the counter i; an empty map leaves
      // only the delete in effect.
      ContentValues[] values = new ContentValues[channelNames.size()];
      for (Map.Entry<String, ChannelState> name : channelNames.entrySet()) {
        ContentValues value = new ContentValues();
        value.put("name", name.getKey());
        // This may wait for a PendingChannelState's pending id.
        value.put("channel_id", name.getValue().getChannelId());
        values[i] = value;
        i++;
      }
      helper.resolver.bulkInsert(uri, values);
    } catch (Exception error) {
      // If the insert fails after the delete, the source's names stay deleted.
      Log.e(DatabaseHelper.TAG, "Error updating channel names", error);
    }
  }
}
