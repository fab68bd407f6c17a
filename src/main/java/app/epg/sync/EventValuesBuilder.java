/*
 * Turns buffered ProgramItem events into program-table rows for a DatabaseHelper queue. Each row
 * takes its channel id from the channel at the same index. Only start, end, title and channel are
 * stored, and items of any other type fail the cast.
 */
package app.epg.sync;

import android.content.ContentValues;

import app.core.epg.PendingItem;
import app.epg.schedule.ProgramItem;
import app.tvg.cache.ChannelState;

public class EventValuesBuilder implements DatabaseHelper.ValuesBuilder {
  public EventValuesBuilder(EpgImporter importer) {

  }

  @Override
  public ContentValues[] buildValues(ChannelState[] channels, PendingItem[] items) {
    ContentValues[] values = new ContentValues[items.length];
    for (int i = 0; i < items.length; ++i) {
      ProgramItem item = (ProgramItem) items[i];
      ContentValues out = new ContentValues();
      values[i] = out;
      out.put("start_time", item.start);
      out.put("end_time", item.end);
      out.put("title", item.title);
      out.put("channel_id", channels[i].getChannelId());
    }
    return values;
  }
}
