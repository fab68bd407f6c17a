/*
 * Keeps the latest position and duration pushed by the remote client's progress callback and
 * serves them as a PositionSource. Both read -1 before the first update and after reset.
 */
package app.cast.player;

import app.core.playback.progress.PositionSource;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class PlaybackPositionTracker implements PositionSource, RemoteMediaClient.ProgressListener {

    public long position = -1L;
    public long duration = -1L;

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPosition() {
        return position;
    }

    public void reset() {
        position = -1;
        duration = -1;
    }

    @Override
    public void onProgressUpdated(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }
}
