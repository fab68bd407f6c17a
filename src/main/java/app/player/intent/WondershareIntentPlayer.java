/*
 * Package-only player that unwraps rtmp uris carrying the raw-option prefix before building the
 * usual intent.
 */
package app.player.intent;

import android.content.Intent;
import android.net.Uri;

import app.playback.model.PlaybackRequest;

public class WondershareIntentPlayer extends IntentPlayer {

    // RTMP stream should be remapped without $OPT
    public static String RTMP_OPT_PREFIX = "rtmp://$OPT:rtmp-raw=";
    public static String RTMP_OPT_STREAM_PREFIX = RTMP_OPT_PREFIX + "rtmp://";

    public WondershareIntentPlayer() {
        super("com.wondershare.player");
    }

    @Override
    public Intent buildIntent(Uri uri, PlaybackRequest playbackRequest) {
        String uriStr = uri.toString();
        if (uriStr.startsWith(RTMP_OPT_STREAM_PREFIX)) {
            // 21 is the length of "rtmp://$OPT:rtmp-raw="
            uriStr = uriStr.substring(21);
            uri = Uri.parse(uriStr);
        }
        return super.buildIntent(uri, playbackRequest);
    }

}
