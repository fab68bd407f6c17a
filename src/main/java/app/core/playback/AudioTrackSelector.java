/*
 * Player task that steps to the next audio track and remembers the choice. It reads the track list
 * from the controller and the chosen index from the current session's video options. It then asks
 * the controller to select the track. Once the selection is done, it stores the index in the
 * options and the channel database and passes the track name to the consumer.
 */
package app.core.playback;

import androidx.core.util.Consumer;

import java.util.List;

import app.playlist.db.ChannelStore;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

/**
 * Task selecting next audio track.
 */
public class AudioTrackSelector implements PlayerTask {

    public final PlaybackController controller;
    public final Consumer<String> consumer;

    public AudioTrackSelector(PlaybackController controller, Consumer<String> consumer) {

        this.controller = controller;
        this.consumer = consumer;
    }

    @Override
    public void run(PlaybackController player) {
        final List<String> list = controller.getAudioTracks();

        // With fewer than two tracks there is nothing to switch to, and the consumer is not
        // called.
        if (list.size() < 2)
            return;

        final PlayCommand r = controller.service.currentSession();

        if (r == null)
            return;

        final PlaybackRequest request = r.request;
        int current = request.videoOptions.audioTrack;
        // An unset track (-1) counts as track 0, so the first switch goes to index 1. With 3
        // tracks, -1 gives 1 and 2 gives (2 + 1) % 3 = 0.
        if (current == -1)
            current = 0;
        current++;
        final int audioTrack = current % list.size();

        // The index is stored and reported only in the completion callback, after the controller
        // has applied the track.
        this.controller.selectTrackThen(-1, audioTrack, new Runnable() {
            @Override
            public void run() {
                final String s = list.get(audioTrack);
                request.videoOptions.audioTrack = audioTrack;

                (new ChannelStore(controller.context)).updateIntColumn(request.dbUrl,
                        "audio_track", audioTrack);

                consumer.accept(s);
            }
        });
    }
}
