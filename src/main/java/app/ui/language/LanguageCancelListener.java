/*
 * Dialog button handler that only cancels the dialog; the picker argument is ignored.
 */
package app.ui.language;

import android.content.DialogInterface;

import ru.bellevio.android.iptv.common.widget.LocalePicker;

public class LanguageCancelListener implements DialogInterface.OnClickListener {
    public LanguageCancelListener(LocalePicker picker) {}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
