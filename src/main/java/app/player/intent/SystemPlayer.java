/*
 * Hands the uri to whatever activity the system resolves for a VIEW intent. PlayerRegistry uses it
 * when the stored key matches no known player. showNotFound shows a fixed dialog whose OK button
 * does nothing beyond closing it.
 */
package app.player.intent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.appcompat.app.AlertDialog;

import app.core.StringIds;
import app.core.playback.PlayerInitializer;
import app.playback.model.PlayCommand;

/**
 * Lets the system choose the player for the uri.
 */
public class SystemPlayer implements PlayerInitializer {

    public static final SystemPlayer INSTANCE = new SystemPlayer();

    @Override
    public boolean tryPlay(Context context, PlayCommand command) {
        Uri uri = command.uri;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String url = uri.toString();
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            intent.setDataAndType(uri, "video/*");
        }

        // Returns false without launching when no default activity accepts the intent; a match is
        // started and logged as a system selection.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(intent);
            String title = command.request.title;
            IntentPlayer.logPlayback(command.uri, "System select");
            return true;
        }

        return false;
    }

    @Override
    public void showNotFound(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringIds.dialog_system_player_not_found_title);
        builder.setMessage(StringIds.dialog_system_player_not_found_message);
        builder.setPositiveButton(StringIds.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
