/*
 * Carries the collaborators and settings shared by every EpgWriter of one import session: the
 * resolver, the matching index, the write queue, the batch size, the session start time and the
 * cancel token. All fields are final once the config is built.
 */
package app.epg.sync;

import android.content.ContentResolver;

import app.epg.index.IndexHolder;
import app.util.CancelToken;

public class EpgWriterConfig {
  public final ContentResolver resolver;
  public final IndexHolder matcher;
  public final DatabaseHelper writeQueue;
  public final int batchSize;
  // In epoch milliseconds.
  public final long currentTime;
  public final CancelToken cancelToken;

  public EpgWriterConfig(ContentResolver resolver,
      IndexHolder indexHolder,
      DatabaseHelper writeQueue,
      int batchSize, long currentTime,
      CancelToken cancelToken) {
    this.resolver = resolver;
    this.matcher = indexHolder;
    this.writeQueue = writeQueue;
    this.batchSize = batchSize;
    this.currentTime = currentTime;
    this.cancelToken = cancelToken;
  }
}
