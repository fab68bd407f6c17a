/*
 * Targets one fixed activity. It wraps rtmp uris that contain spaces in the raw-option prefix and
 * repeats the final uri and the title in a Bundle of extras.
 */
package app.player.intent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.playback.model.PlaybackRequest;

public class XmtvIntentPlayer extends IntentPlayer {

    public XmtvIntentPlayer() {
        super("com.xmtvplayer.watch.live.streams", "org.zeipel.videoplayer.XMTVPlayer");
    }

    @Override
    public Intent buildIntent(Uri uri, PlaybackRequest playbackRequest) {
        String uriStr = uri.toString();
        if (uriStr.startsWith("rtmp://") &&
                !uriStr.startsWith("rtmp://$OPT:rtmp-raw=") &&
                uriStr.contains(" ")) {
            uriStr = "rtmp://$OPT:rtmp-raw=" + uriStr;
            uri = Uri.parse(uriStr);
        }

        Intent intent = super.buildIntent(uri, playbackRequest);
        Bundle extras = new Bundle();
        extras.putString("path", uri.toString());
        extras.putString("name", playbackRequest.title);
        extras.putBoolean("NoExitPrompt", true);
        extras.putBoolean("HideBufferLine", true);
        intent.putExtras(extras);
        return intent;
    }
}
