package app.player.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the player's package: the store app, or the store's web page when no
 * store app is installed.
 */
public class InstallClickListener implements DialogInterface.OnClickListener {
    public final ExternalPlayer player;
    public final Context context;

    public InstallClickListener(ExternalPlayer player, Context context) {
        this.player = player;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String packageName = player.getPlayerName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
