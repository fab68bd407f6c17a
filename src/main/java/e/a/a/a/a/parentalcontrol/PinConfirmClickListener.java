/*
 * Handles OK on the PIN dialog and leaves the dialog open when input is rejected. In setting mode,
 * a first valid entry moves the dialog to the confirm step. A matching second entry then stores
 * the PIN, expires both lock timers and reports acceptance. In entering mode, a correct PIN closes
 * the dialog and reports acceptance.
 */
package e.a.a.a.a.parentalcontrol;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import app.core.StringIds;

public class PinConfirmClickListener implements View.OnClickListener {
    public final PinCodeDialogFragment fragment;

    public PinConfirmClickListener(PinCodeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.options.contains(PinCodeDialogFragment.PinOption.INIT_PIN)) {
            String pinCode = fragment.pinInput.getText().toString();

            if (fragment.firstPin == null) {
                if (fragment.validatePin()) {
                    Dialog dialog = fragment.getDialog();
                    dialog.setTitle(fragment.getContext().getString(StringIds.confirm_pin_code_title));
                    String message = fragment.getContext().getString(StringIds.confirm_pin_code_message);
                    fragment.message.setText(message);
                    fragment.message.setVisibility(message == null ? View.GONE : View.VISIBLE);

                    // Stored only after validation, so firstPin always has at least four
                    // characters.
                    fragment.firstPin = pinCode;

                    fragment.pinInput.getText().clear();
                    fragment.focusPinInput();
                }
            } else if (fragment.firstPin.equals(pinCode)) {
                Context context = fragment.getContext();
                LockTimer lockTimer = LockTimer.getLongLockInstance(context);
                // lockNow stores the current time, so both timers read as expired at once.
                // ParentalLockChecker then asks for the new PIN on its next check.
                lockTimer.lockNow();
                LockTimer.getEditLockInstance(context).lockNow();
                lockTimer.prefs.edit().putString("parental_control_pin_code", fragment.firstPin).apply();

                Dialog dialog = fragment.getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }

                Context ctx = fragment.getContext();
                if (ctx != null) {
                    fragment.listener.onPinAccepted(ctx, ctx);
                }
            } else {
                // firstPin is kept, so the user stays on the confirm step and can retry.
                fragment.showError(StringIds.dialog_error_pin_dont_match);
            }
        } else if (fragment.validatePin()) {
            Dialog dialog = fragment.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }

            Context ctx = fragment.getContext();
            if (ctx != null) {
                fragment.listener.onPinAccepted(ctx, ctx);
            }
        }
    }
}
