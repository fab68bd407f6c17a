package app.cast.player;

import a.b.a.b.c.g.q.d_2;
import app.core.playback.progress.PlaybackPosition;

/**
 * Both values stay -1 until the first progress callback and return to -1 after reset.
 */
public class PlaybackPositionTracker implements PlaybackPosition, d_2.e_2 {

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
    public void a(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }
}
