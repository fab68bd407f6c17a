/*
 * Player task that steps to the next subtitle track, applies it and stores the choice in the
 * session's video options and the channel database. It then passes the track name to the consumer.
 * Unlike the audio selector, it does all of this at once rather than in a completion callback.
 */
package app.core.playback;

import androidx.core.util.Consumer;

import app.playlist.db.ChannelStore;

/**
 * Task selecting next track.
 */
public class SubtitleTrackSelector implements PlayerTask {

    public final PlaybackController controller;
    public final Consumer<String> consumer;

    public SubtitleTrackSelector(PlaybackController controller, Consumer<String> consumer) {

        this.controller = controller;
        this.consumer = consumer;
    }

    @Override
    public void run(PlaybackController playbackController) {
        final var list = controller.getSubtitleTracks();

        // Fewer than two tracks leaves the selection and options unchanged, and the consumer is
        // not called.
        if (list.size() < 2)
            return;

        var r = controller.service.currentSession();

        if (r == null)
            return;

        final var request = r.request;
        final var videoOptions = request.videoOptions;

        final int currentTrack = videoOptions.subtitlesTrack;
        // An unset track (-1) counts as 0, so the first step goes to index 1. With 3 tracks, index
        // 2 wraps to 0.
        int next = currentTrack == -1 ? 0 : currentTrack;
        next++;
        final int subsTrack = next % list.size();
        final String s = list.get(subsTrack);
        int track = subsTrack;
        // The controller receives the list index, before the "Disable" entry is mapped to -1.
        controller.selectTrack(currentTrack, subsTrack);

        if ("Disable".equals(s))
            track = -1;

        videoOptions.subtitlesTrack = track;

        (new ChannelStore(controller.context)).updateIntColumn(request.dbUrl,
                "subtitles_track", track);

        consumer.accept(s);
    }
}
