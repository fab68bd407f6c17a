package e.a.a.a.a.parentalcontrol;

import android.content.Context;

import app.core.PlayerHost;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

public class ParentalLockChecker {
    public final PlayerHost host;
    public final Context context;

    public ParentalLockChecker(PlayerHost host, Context context) {
        this.host = host;
        this.context = context;
    }

    /**
     * With no PIN stored, opens the set-PIN dialog. Otherwise a valid lock with
     * expectUnlocked true accepts at once. An expired lock with expectUnlocked false
     * asks for the PIN. The other two combinations do nothing.
     */
    public void checkPin(LockTimer lock, boolean expectUnlocked, PinCodeHelper.PinCodeDialogListener listener, boolean initPin) {
        if (!lock.hasPinCode()) {
            host.getDialogHelper().show(
                    PinCodeDialogFragment.newInstance(listener, true));
        } else if (lock.isExpired() != expectUnlocked) {
            if (!lock.isExpired()) {
                listener.onPinAccepted(host, context);
            } else {
                host.getDialogHelper().show(
                        PinCodeDialogFragment.newInstance(listener, initPin));
            }
        }
    }
}
