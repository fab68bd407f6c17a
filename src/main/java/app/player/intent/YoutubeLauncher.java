/*
 * Opens a play command's URI in a YouTube app picked by device type: the TV build on leanback
 * devices, the Google TV build where that feature is present, and the phone build otherwise. If no
 * activity in that package handles the intent, it retries the same URI with no package so any app
 * may open it. It returns false only when both attempts fail.
 */
package app.player.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.playback.model.PlayCommand;

import java.util.Arrays;
import java.util.Collection;

public class YoutubeLauncher {

    public static final Collection<String> youtubeHosts =
            Arrays.asList("youtube.com", "www.youtube.com", "youtu.be");

    public static boolean launchYoutube(Context context, PlayCommand run) {
        Uri uri = run.uri;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager packageManager = context.getPackageManager();
            String packageName;
            // Leanback is checked first, so a device that has both features gets the TV build.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
                packageName = "com.google.android.youtube.tv";
            else if (packageManager.hasSystemFeature("com.google.android.tv"))
                packageName = "com.google.android.youtube.googletv";
            else
                packageName = "com.google.android.youtube";
            intent.setPackage(packageName);
            context.startActivity(intent);

            String channelName = run.request.title;
            IntentPlayer.logPlayback(uri, intent.getPackage());
        } catch (ActivityNotFoundException e) {
            try {
                // An intent with no package lets the system pick any handler, or show a chooser.
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e1) {
                return false;
            }
        }
        return true;
    }
}
