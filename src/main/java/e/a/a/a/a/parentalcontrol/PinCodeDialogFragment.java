/*
 * Shows a PIN dialog in one of two modes, chosen by the INIT_PIN option. In entering mode the user
 * types an existing PIN. In setting mode the PIN is set in two steps, with firstPin holding the
 * first entry until it is confirmed. Options travel as a bit mask in the arguments bundle next to
 * the Parcelable listener, and onCreateDialog rebuilds both. The dialog is shown either through a
 * FragmentManager or directly by showDialog, where overrideContext and the dialog field replace
 * the fragment's own context and dialog.
 */
package e.a.a.a.a.parentalcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;

import java.util.ArrayList;
import java.util.EnumSet;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

public class PinCodeDialogFragment extends DialogFragment {
    public enum PinOption { // needs to be less than 32 (`1 << 32` becomes `1`)
        INIT_PIN
    }

    @StringRes
    private static final int YOUR_PIN_TITLE = StringIds.enter_your_pin_title;
    @StringRes private static final int SET_PIN_TITLE = StringIds.set_pin_code_title;
    @StringRes private static final int SET_PIN_MESSAGE = StringIds.set_pin_code_message;
    @StringRes private static final int CONFIRM_PIN_TITLE = StringIds.confirm_pin_code_title;
    @StringRes private static final int CONFIRM_PIN_MESSAGE = StringIds.confirm_pin_code_message;

    private static final String FLAGS = "flags";
    private static final String LISTENER = "listener";
    private static final String CONFIRM_PIN_CODE = "confirmPinCode";

    public TextInputLayout pinLayout;
    public TextView message;
    public EditText pinInput;
    public PinCodeHelper.PinCodeDialogListener listener;
    public AlertDialog dialog;
    /**
     * First PIN typed while setting one; null means the dialog is still on the first step. It is
     * saved across recreation.
     */
    public String firstPin;
    public EnumSet<PinOption> options;
    /**
     * When set, getContext returns it. showDialog relies on it because an unattached fragment has
     * no context of its own.
     */
    public Context overrideContext;

    public static PinCodeDialogFragment newInstance(
            PinCodeHelper.PinCodeDialogListener listener, boolean initPin) {

        // Each option sets the bit at its ordinal. INIT_PIN, ordinal 0, gives flags 1, and no
        // options give 0.
        int flags = 0;
        for (PinOption option : initPin ? EnumSet.of(PinOption.INIT_PIN) : EnumSet.noneOf(PinOption.class)) {
            flags |= 1 << option.ordinal();
        }

        Bundle bundle = new Bundle();
        bundle.putInt(FLAGS, flags);
        bundle.putParcelable(LISTENER, listener);

        PinCodeDialogFragment fragment = new PinCodeDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public void showDialog() {
        // Built without a FragmentManager, so no saved state is passed and the fragment's
        // lifecycle, onResume included, does not run for this dialog.
        AlertDialog dialog = (AlertDialog) onCreateDialog(null);
        dialog.show();
        this.dialog = dialog;
        // AlertDialog buttons exist only after show(), so the listener is swapped here. The
        // replacement keeps the dialog open when a PIN is rejected.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PinConfirmClickListener(this));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the first entry so a recreated dialog stays on the confirm step.
        if (savedInstanceState != null) {
            firstPin = savedInstanceState.getString(CONFIRM_PIN_CODE);
        }

        Bundle args = getArguments();
        int flags = args.getInt(FLAGS);
        ArrayList<PinOption> list = new ArrayList<>();
        for (PinOption option : PinOption.values()) {
            if ((flags & (1 << option.ordinal())) != 0) {
                list.add(option);
            }
        }
        // EnumSet.copyOf throws on an empty plain collection, so an empty mask maps to noneOf
        // instead.
        options = list.isEmpty() ? EnumSet.noneOf(PinOption.class) : EnumSet.copyOf(list);
        listener = args.getParcelable(LISTENER);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.dialog_pin_code, null);
        pinLayout = view.findViewById(ResourceIds.pin_code_layout);
        message = view.findViewById(ResourceIds.message);
        pinInput = view.findViewById(ResourceIds.pin_code);

        String title;
        String messageText;

        // Setting mode shows the set or confirm text depending on firstPin. Entering mode has only
        // a title and hides the message view.
        if (options.contains(PinOption.INIT_PIN)) {
            if (firstPin == null) {
                title = getContext().getString(SET_PIN_TITLE);
                messageText = getContext().getString(SET_PIN_MESSAGE);
            } else {
                title = getContext().getString(CONFIRM_PIN_TITLE);
                messageText = getContext().getString(CONFIRM_PIN_MESSAGE);
            }
        } else {
            title = getContext().getString(YOUR_PIN_TITLE);
            messageText = null;
        }

        message.setText(messageText);
        message.setVisibility(messageText == null ? View.GONE : View.VISIBLE);

        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(
                        StringIds.button_ok, (dialog, which) -> {
                            // OnClickListener will be replaced in onResume
                        })
                .setNegativeButton(StringIds.button_cancel, (dialog, which) -> {
                    // getContext is null once the fragment is detached with no overrideContext
                    // set; the listener is then not told.
                    Context ctx = getContext();
                    if (ctx != null) {
                        listener.onPinDismissed(ctx);
                    }
                })
                .setOnCancelListener(dialog -> {
                    Context ctx = getContext();
                    if (ctx != null) {
                        listener.onPinDismissed(ctx);
                    }
                })
                .create();
    }

    /**
     * Reports a cancellation delivered to the fragment as a dismissal, with the same null-context
     * guard as the buttons.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Context ctx = getContext();
        if (ctx != null) {
            listener.onPinDismissed(ctx);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // overrides current listener and does not dismiss the dialog automatically
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PinConfirmClickListener(this));
        }
    }

    /**
     * In entering mode the text must equal the PIN stored under the fixed key, read through the
     * long lock's preferences. In setting mode it needs at least four characters, so "123" fails
     * and "1234" passes. A failure shows an error and refocuses the field; success clears the
     * error.
     */
    public final boolean validatePin() {
        String pin = pinInput.getText().toString();
        boolean valid;

        if (!options.contains(PinOption.INIT_PIN)) {
            LockTimer lock = LockTimer.getLongLockInstance(getContext());
            valid = pin != null && pin.equals(lock.prefs.getString("parental_control_pin_code", null));
            if (!valid) {
                showError(StringIds.dialog_error_incorrect_pin);
            }
        } else {
            valid = pin.length() >= 4;
            if (!valid) {
                showError(StringIds.dialog_error_pin_code_min);
            }
        }

        if (valid) {
            pinLayout.setError("");
        }

        return valid;
    }

    /**
     * Selecting the whole entry lets the next typing replace it.
     */
    public final void showError(@StringRes int messageRes) {
        pinLayout.setError(requireContext().getString(messageRes));
        pinInput.selectAll();
        focusPinInput();
    }

    public final void focusPinInput() {
        pinInput.requestFocus();
        InputMethodManager methodManager =
                (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    @Nullable
    public Context getContext() {
        return overrideContext == null ? super.getContext() : overrideContext;
    }

    /**
     * Returns the dialog built by showDialog when one exists, so PinConfirmClickListener can
     * retitle and dismiss it on either display path.
     */
    @Override
    public Dialog getDialog() {
        return dialog == null ? super.getDialog() : dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a started confirmation is saved; without one, a recreated dialog begins at the
        // first step.
        if (firstPin != null) {
            outState.putString(CONFIRM_PIN_CODE, firstPin);
        }
        super.onSaveInstanceState(outState);
    }
}
