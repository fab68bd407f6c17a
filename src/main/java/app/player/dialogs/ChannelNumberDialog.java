/*
 * Collects digits typed on a remote into a channel number and passes it to the hosting activity,
 * which must implement OnNumberEnteredListener. A number is submitted when the digit count reaches
 * maxDigits, on Enter or centre, or after a pause with no keys. A Handler message with what 1
 * carries the timeout: arg1 0 means submit what was typed, and arg1 1 means close the dialog.
 */
package app.player.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.core.DimenIds;
import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StyleIds;

public class ChannelNumberDialog extends DialogFragment
{
    public TextView numberView;
    public Handler handler;
    public int maxDigits;
    public int timeoutMs;

    public interface OnNumberEnteredListener {

        /** Return true to successfully close the dialog. */
        boolean onNumberEntered(int number);
    }

    public ChannelNumberDialog() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment.
        handler = new TimeoutHandler();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // A keyCode of -1 means no initial key; any other value is the key that opened the dialog,
        // replayed as the first digit.
        int keyCode = args.getInt("keyCode");
        maxDigits = args.getInt("maxDigits");
        timeoutMs = 2000;

        Activity context = requireActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds.dialog_select_channel, null);
        numberView = view.findViewById(ResourceIds.channel_number);

        if (keyCode != -1)
            handleKey(keyCode);

        Dialog dialog = new Dialog(context, StyleIds.NotCloseableTransparentDialog);
        dialog.setContentView(numberView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-down events are handled, and handleKey's result lets keys other than
                // digits and confirm pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return handleKey(keyCode);
                }

                return false;
            }});

        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog == null)
            return;

        Window window = dialog.getWindow();
        if (window == null)
            return;

        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams params = window.getAttributes();
        // The same pixel offset is used for x and y, measured from the top-right corner.
        params.x = params.y = getResources().getDimensionPixelOffset(DimenIds.dialog_select_channel_offset);

        CharSequence digits = numberView.getText();
        StringBuilder builder = new StringBuilder();
        // Measures the view filled with maxDigits zeros (for example "000" for 3) so the window
        // fits the widest possible entry, then puts back the digits already typed.
        for (int i = 0; i < maxDigits; ++i)
            builder.append('0');

        numberView.setText(builder.toString());
        numberView.measure(0, 0);
        numberView.setText(digits);

        params.width = numberView.getMeasuredWidth();
        params.height = numberView.getMeasuredHeight();
        window.setAttributes(params);
    }

    /**
     * Every key, handled or not, restarts the timeout.
     */
    public final boolean handleKey(int keyCode) {
        Message message = handler.obtainMessage(1);
        handler.removeMessages(1);
        handler.sendMessageDelayed(message, timeoutMs);

        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            int number = keyCode - KeyEvent.KEYCODE_0;
            numberView.setText(numberView.getText() + String.valueOf(number));
            // Reaching the digit limit submits at once: with maxDigits 3, typing 5 after "12"
            // submits 125.
            if (numberView.getText().length() == maxDigits) {
                submitNumber();
            }

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            submitNumber();
            return true;
        }

        return false;
    }

    public final void submitNumber() {
        try {
            // Empty text makes parseInt throw, so nothing is submitted.
            int number = Integer.parseInt(numberView.getText().toString());

            OnNumberEnteredListener listener = (OnNumberEnteredListener) requireActivity();
            if (listener.onNumberEntered(number)) {
                dismiss();
            } else {
                // After a rejected number, the timeout is rescheduled with arg1 1 so the dialog
                // closes instead of submitting again.
                Message message = handler.obtainMessage(1, 1, 0);
                handler.removeMessages(1);
                handler.sendMessageDelayed(message, timeoutMs);
            }
        } catch (Throwable t) {
            // failures are ignored, the dialog stays open
        }
    }

    public class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Submits on timeout only if digits were typed; empty input or a rejected number
                // just dismisses.
                if (msg.arg1 == 0 && numberView.getText().length() > 0) {
                    submitNumber();
                } else {
                    dismiss();
                }
            }
        }
    }
}
