/*
 * Opens the set-PIN dialog when a preference is clicked. The unattached fragment gets the
 * preference's context and is shown directly rather than through a FragmentManager.
 */
package e.a.a.a.a.parentalcontrol;

import android.content.Context;
import android.preference.Preference;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

public final class PinPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final PinCodeHelper.PinCodeDialogListener listener;

    public PinPreferenceClickListener(PinCodeHelper.PinCodeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = preference.getContext();
        PinCodeDialogFragment fragment = PinCodeDialogFragment.newInstance(listener, true);
        fragment.overrideContext = context;
        fragment.showDialog();

        // true marks the click as handled.
        return true;
    }
}
