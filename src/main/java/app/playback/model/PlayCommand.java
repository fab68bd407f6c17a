/*
 * Pairs a stream URI with the PlaybackRequest that describes its channel, plus a start position.
 * fromIntent returns null unless the intent carries both the request's "url" extra and a data URI.
 * isSameAs ignores the URIs and compares only playlist id, channel number and catchup options.
 */
package app.playback.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.catchup.CatchupParams;

public class PlayCommand {

    public Uri uri;
    public PlaybackRequest request;

    /**
     * Start position.
     **/
    public long startPosition = -1;

    public PlayCommand(@NonNull Uri uri, PlaybackRequest request) {
        this.uri = uri;
        this.request = request;
    }

    public boolean isSameAs(PlayCommand cmd) {
        return cmd != null && request.isSameChannel(cmd.request) &&
               CatchupParams.isSameCatchup(request.catchupOptions, cmd.request.catchupOptions);
    }

    public static PlayCommand fromIntent(Intent intent, Context context) {
        PlaybackRequest request = PlaybackRequest.fromIntent(intent, context);
        if (request == null)
            return null;

        Uri uri = intent.getData();
        if (uri == null)
            return null;

        PlayCommand cmd = new PlayCommand(uri, request);

        // A missing extra gives 0 here, not the field's default of -1.
        cmd.startPosition = intent.getLongExtra("startPosition", 0);
        return cmd;
    }

    @NonNull
    @Override
    public String toString() {
        return uri + "|" + startPosition + "|" + request;
    }
}
