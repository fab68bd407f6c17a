package app.cast.player;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Arrays;
import java.util.List;

/**
 * Activates the trackIndex-th track among tracks whose type is in trackTypes, and only that
 * one; none when there is no such track.
 */
public class SelectTrackTask implements Runnable {

    public final Integer[] trackTypes;
    public final int trackIndex;
    public final ChromecastPlayer player;

    @Override
    public void run() {

        // Read when run, so a session ended since queuing makes this a no-op.
        final RemoteMediaClient client = player.remoteMediaClient;
        if (client == null) {
            return;
        }
        final MediaInfo mediaInfo = client.getMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        final List<Integer> typesToSelect = Arrays.asList(trackTypes);
        // Stays empty, so no track is active, if no track matches, e.g. trackIndex 3 with only two
        // matching tracks.
        long[] activeTrackIds = new long[0];
        List<MediaTrack> tracks = mediaInfo.getMediaTracks();
        // position among the tracks of the selected types
        int matchIndex = 0;
        for (int i = 0; i < tracks.size(); i++) {
            MediaTrack track = tracks.get(i);
            if (typesToSelect.contains(track.getType())) {
                if (matchIndex == trackIndex) {
                    activeTrackIds = new long[] {track.getId()};
                    break;
                }
                matchIndex++;
            }
        }
        client.setActiveMediaTracks(activeTrackIds);
    }

    public SelectTrackTask(ChromecastPlayer player,
                    Integer[] trackTypes,
                    int trackIndex) {
        this.player = player;
        this.trackTypes = trackTypes;
        this.trackIndex = trackIndex;
    }
}
