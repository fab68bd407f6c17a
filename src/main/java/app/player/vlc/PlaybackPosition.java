/*
 * Reports the media length and the last player time, the position counted from the first time
 * seen; -1 means unknown.
 */
package app.player.vlc;


public class PlaybackPosition implements app.core.playback.progress.PositionSource {

    public long length = -1;
    public long startOffset = 0;
    public long lastTime = -1;

    @Override
    public long getDuration() {
        return length;
    }

    @Override
    public long getPosition() {
        // For example, startOffset 5000 and lastTime 8000 give position 3000.
        return lastTime - startOffset;
    }

    public void reset() {
        length = -1;
        lastTime = -1;
        startOffset = 0;
    }
}
