package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.PlayerHost;
import e.a.a.a.a.parentalcontrol.LockTimer;
import e.a.a.a.a.parentalcontrol.ParentalLockChecker;

/**
 * Keeps a toggle in step with the global parental control: it is on while the long lock has
 * expired, so locked channels need the PIN. Turning it off asks for the PIN first.
 */
public abstract class ParentalControlGlobalToggleManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final Context context;
    public final ParentalLockChecker lockChecker;

    /**
     * The host shows the PIN dialogs. The caller must unregister this listener from the default
     * preferences when it is done.
     */
    public ParentalControlGlobalToggleManager(Context context, PlayerHost host) {
        this.context = context;
        lockChecker = new ParentalLockChecker(host, context);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Attaches (true) or detaches (false) the toggle's own change listener.
     */
    public abstract void attachToggleListener(boolean attach);

    /**
     * Shows the state on the toggle.
     */
    public abstract void setToggleChecked(boolean checked);

    /**
     * Shows the current state of the long lock on the toggle without starting a toggle.
     */
    public void refresh() {
        attachToggleListener(false);
        setToggleChecked(LockTimer.getLongLockInstance(context).isExpired());
        attachToggleListener(true);
    }

    /**
     * Switches parental control on (enable) or off; the listener applies the change once the PIN
     * is set or accepted.
     */
    public void toggle(LockTimer lock, boolean enable, PinCodeHelper.PinCodeDialogListener listener, boolean initPin) {
        lockChecker.checkPin(lock, enable, listener, initPin);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (LockTimer.getLongLockInstance(context).getKey().equals(key)) {
            refresh();
        }
    }
}
