package app.epg.sync;

import androidx.core.util.Pair;

import app.tvg.cache.SourceEntry;

import java.util.concurrent.Future;

/**
 * An entry whose source id comes later from a future.
 */
public class FutureProgram extends SourceEntry {
  public final Future<Pair<Long, Exception>> pendingEndTime;

  public FutureProgram(long startTime, Future<Pair<Long, Exception>> programId) {
    // -1 marks the id as still pending.
    super(-1, startTime, 0, null);
    pendingEndTime = programId;
  }

  /** Waits for the pending id while none is set. */
  @Override
  public long getSourceId() {
    // The resolved id is not stored, so each call reads the future again; a failure carried in the
    // pair is rethrown wrapped twice.
    long sourceId = this.sourceId;
    if (sourceId == -1) {
      try {
        Pair<Long, Exception> id = pendingEndTime.get();
        if (id.second != null) {
          throw new RuntimeException(id.second);
        }
        sourceId = id.first;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return sourceId;
  }
}
