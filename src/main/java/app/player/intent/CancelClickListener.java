/*
 * Cancel-button listener for the not-found dialog; both constructor and onClick do nothing.
 */
package app.player.intent;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(ExternalPlayer player) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
