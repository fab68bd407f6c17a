package app.epg.sync;

import androidx.core.util.Pair;

import app.tvg.cache.ChannelState;

import java.util.concurrent.Future;

/**
 * A channel state whose id comes later from a future.
 */
public class PendingChannelState extends ChannelState {
  public final Future<Pair<Long, Exception>> pendingId;

  public PendingChannelState(long lastModified, Future<Pair<Long, Exception>> pendingId) {
    // -1 marks the id as still pending.
    super(-1, lastModified, 0, null);
    this.pendingId = pendingId;
  }

  /** Waits for the pending id while none is set. */
  @Override
  public long getChannelId() {
    // The resolved id is not stored, so each call reads the future again; a failure carried in the
    // pair is rethrown wrapped twice.
    long channelId = this.channelId;
    if (channelId == -1) {
      try {
        Pair<Long, Exception> id = pendingId.get();
        if (id.second != null) {
          throw new RuntimeException(id.second);
        }
        channelId = id.first;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return channelId;
  }
}
