/*
 * Launches one external player activity with a VIEW intent for a uri. buildIntent makes the
 * intent, and subclasses override it to rewrite the uri or add extras. tryPlay builds the intent,
 * checks that some activity resolves it, starts it and logs the launch. isInstalled checks only
 * that the package exists.
 */
package app.player.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

import java.util.List;

public class IntentPlayer {

    public final String packageName;
    public final String className;

    public IntentPlayer(String packageName) {
        this.packageName = packageName;
        this.className = null;
    }

    public IntentPlayer(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    public Intent buildIntent(Uri uri, PlaybackRequest playbackRequest) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");

        // With no class name the intent only names the package, letting the system pick any of its
        // activities that accept it; with a class name it targets that exact activity.
        if (className == null) {
            intent.setPackage(packageName);
        }
        else {
            intent.setClassName(packageName, className);
        }

        return intent;
    }

    public boolean isInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public boolean tryPlay(Context context, PlayCommand playCommand) {
        Uri uri = playCommand.uri;
        PlaybackRequest playbackRequest = playCommand.request;
        Intent intent = buildIntent(uri,playbackRequest);

        PackageManager pm = context.getPackageManager();

        // Querying first makes tryPlay return false, instead of calling startActivity, when no
        // default activity of the package accepts the uri and type.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos != null && infos.size() > 0) {
            try {
                context.startActivity(intent);
                String name = playbackRequest.title;
                logPlayback(uri, packageName);

                return true;
            } catch (Exception ex) {
                Log.w("j", "Cannot start player " + packageName, ex);
            }
        }

        return false;
    }

    public static void logPlayback(Uri uri, String packageName) {
        Log.i("j", "Playing url " + uri + " with " + packageName);
    }
}
