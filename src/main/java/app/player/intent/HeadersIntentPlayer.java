/*
 * Adds a "title" extra to the base VIEW intent and, when the request carries a user agent, a
 * "headers" extra.
 */
package app.player.intent;

import android.content.Intent;
import android.net.Uri;

import app.playback.model.PlaybackRequest;

/**
 * Passes the title and the user agent to the player.
 */
public class HeadersIntentPlayer extends IntentPlayer {

    public HeadersIntentPlayer(String packageName, String className) {
        super(packageName, className);
    }

    @Override
    public Intent buildIntent(Uri uri, PlaybackRequest playbackRequest) {
        Intent intent = super.buildIntent(uri, playbackRequest);
        intent.putExtra("title", playbackRequest.title);
        String userAgent = playbackRequest.userAgent;
        if (userAgent != null) {
            // Headers go as a flat array of alternating names and values, here the single pair
            // User-Agent and its value.
            intent.putExtra("headers", new String[]{"User-Agent", userAgent});
        }
        return intent;
    }
}
