/*
 * Logs each libVLC media player event by name at debug level, skipping time, position and
 * buffering events. The constructor fills the static name table; PlayerEventHandler's static
 * initializer creates one instance for that purpose.
 */
package app.player.vlc;

import android.util.Log;
import android.util.SparseArray;

import app.strings.LogStrings;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcEventLogger implements MediaPlayer.EventListener {

    /**
     * Static and shared. Each construction puts the same keys and names again, so creating more
     * instances leaves the table unchanged.
     */
    public static SparseArray<String> eventNames = new SparseArray<>();

    public VlcEventLogger() {
        eventNames.put(MediaPlayer.Event.MediaChanged, "MediaChanged");
        eventNames.put(MediaPlayer.Event.Opening, "Opening");
        eventNames.put(MediaPlayer.Event.Buffering, "Buffering");
        eventNames.put(MediaPlayer.Event.Playing, "Playing");
        eventNames.put(MediaPlayer.Event.Paused, "Paused");
        eventNames.put(MediaPlayer.Event.Stopped, "Stopped");
        eventNames.put(MediaPlayer.Event.EndReached, "EndReached");
        eventNames.put(MediaPlayer.Event.EncounteredError, "EncounteredError");
        eventNames.put(MediaPlayer.Event.TimeChanged, "TimeChanged");
        eventNames.put(MediaPlayer.Event.PositionChanged, "PositionChanged");
        eventNames.put(MediaPlayer.Event.SeekableChanged, "SeekableChanged");
        eventNames.put(MediaPlayer.Event.PausableChanged, "PausableChanged");
        eventNames.put(MediaPlayer.Event.LengthChanged, "LengthChanged");
        eventNames.put(MediaPlayer.Event.Vout, "Vout");
        eventNames.put(MediaPlayer.Event.ESAdded, "ESAdded");
        eventNames.put(MediaPlayer.Event.ESDeleted, "ESDeleted");
        eventNames.put(MediaPlayer.Event.ESSelected, "ESSelected");
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // These three types fire continuously during playback, so they are not logged.
        if (MediaPlayer.Event.TimeChanged == event.type
                || MediaPlayer.Event.PositionChanged == event.type
                || MediaPlayer.Event.Buffering == event.type) {
            return;
        }

        String eventName = eventNames.get(event.type);

        // A type missing from the table is logged by number, for example "unknown (1234)".
        if (eventName == null) {
            eventName = LogStrings.newBuilder("unknown (").append(event.type).append(")").toString();
        }

        // Only ESSelected gets a track-type suffix, for example "ESSelected video". Other track
        // types leave the name unchanged.
        if (MediaPlayer.Event.ESSelected == event.type) {
            switch (event.getEsChangedType()) {
                case Media.Track.Type.Audio:
                    eventName = LogStrings.newBuilder(eventName).append(" audio").toString();
                    break;
                case Media.Track.Type.Video:
                    eventName = LogStrings.newBuilder(eventName).append(" video").toString();
                    break;
                case Media.Track.Type.Text:
                    eventName = LogStrings.newBuilder(eventName).append(" text").toString();
                    break;
                case Media.Track.Type.Unknown:
                    eventName = LogStrings.newBuilder(eventName).append(" unknown").toString();
                    break;
            }
        }
        Log.d("VlcEventLogger", eventName);
    }
}
