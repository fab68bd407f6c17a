/*
 * Resolves a play command to an acestream uri and hands it to the app with package org.acestream.
 * A uri with the acestream scheme, in any letter case, is used as it is; a scheme-less uri that is
 * one bare path segment is rebuilt with that segment as authority. Any other uri, or a missing
 * app, returns false without launching anything.
 */
package app.player.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

import java.util.List;

/**
 * Plays acestream links with the Ace Stream app.
 */
public class AceStreamLauncher {

    public static final AceStreamIntentPlayer intentPlayer = new AceStreamIntentPlayer();

    public static boolean tryPlay(Context context, PlayCommand request) {
        Uri uri = request.uri;
        Uri aceUri = null;
        String scheme;
        if ((scheme = uri.getScheme()) != null) {
            aceUri = "acestream".equalsIgnoreCase(scheme) ? uri : null;
        } else {
            List<String> segments = uri.getPathSegments();
            // a bare content id is turned into an acestream:// uri
            if (segments.size() == 1 &&
                    uri.toString().equals(segments.get(0))) {
                aceUri = new Uri.Builder()
                        .scheme("acestream")
                        .authority(segments.get(0))
                        .build();
            }
        }

        if (aceUri != null && intentPlayer.isInstalled(context)) {
            return intentPlayer.tryPlay(context, new PlayCommand(aceUri, request.request));
        } else {
            return false;
        }
    }

    public static class AceStreamIntentPlayer extends IntentPlayer {

        public AceStreamIntentPlayer() {
            super("org.acestream");
        }

        @Override
        public Intent buildIntent(Uri uri, PlaybackRequest playbackRequest) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(packageName);
            return intent;
        }
    }
}
