/*
 * Base for players that run as separate apps. Subclasses report whether the app is installed and
 * give an identifier, and showNotFound picks the dialog to show after playback could not start.
 * The name resource passed to the constructor is formatted into each dialog's text.
 */
package app.player.intent;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.core.StringIds;
import app.core.playback.PlayerInitializer;
import app.core.util.Dialogs;

/**
 * Base for players installed as separate applications.
 */
public abstract class ExternalPlayer implements PlayerInitializer {

    public final int nameResId;

    public abstract boolean isInstalled(Context context);

    /**
     * @return identifier of the player.
     */
    public abstract String getPlayerName();

    public ExternalPlayer(int nameResId) {
        this.nameResId = nameResId;
    }

    @Override
    public void showNotFound(Context context) {

        // An installed app that still failed gets only an informational dialog. A missing app gets
        // a title and message naming the player, an install button handled by
        // InstallClickListener, and a cancel button.
        if (isInstalled(context)) {
            Dialogs.createTitledDialog(context,
                    context.getString(StringIds.dialog_cant_play_video_title),
                    String.format(context.getString(
                            StringIds.dialog_cant_play_video_messahe), context.getString(nameResId)))
                    .show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            String player = context.getString(nameResId);
            builder.setTitle(String.format(context.getString(StringIds.dialog_player_not_found_title), player));
            builder.setMessage(String.format(context.getString(StringIds.dialog_player_not_found_message), player));
            builder.setPositiveButton(StringIds.dialog_player_not_found_button_install, new InstallClickListener(this, context));
            builder.setNegativeButton(StringIds.button_cancel, new CancelClickListener(this));
            builder.create().show();
        }
    }

}
