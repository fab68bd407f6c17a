package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.os.Parcel;

import e.a.a.a.a.parentalcontrol.LockTimer;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

/**
 * Applies the drawer's parental control switch once the PIN is accepted: on locks now, off
 * unlocks for the long lock time. A dismissed dialog puts the switch back.
 */
public class GlobalToggleListener implements PinCodeHelper.PinCodeDialogListener<NavigationChannelsActivity> {

    public final boolean enable;

    public GlobalToggleListener(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void onPinAccepted(NavigationChannelsActivity activity, Context appContext) {
        LockTimer lock = LockTimer.getLongLockInstance(appContext);
        if (enable) {
            lock.lockNow();
        } else {
            lock.extendLock();
        }
        activity.parentalToggle.refresh();
        // Locked channels may now be hidden or shown.
        activity.onPlayStarted();
    }

    @Override
    public void onPinDismissed(NavigationChannelsActivity activity) {
        activity.parentalToggle.refresh();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enable ? 1 : 0);
    }

    public static final Creator<GlobalToggleListener> CREATOR = new Creator<GlobalToggleListener>() {
        @Override
        public GlobalToggleListener createFromParcel(Parcel source) {
            return new GlobalToggleListener(source.readInt() != 0);
        }

        @Override
        public GlobalToggleListener[] newArray(int size) {
            return new GlobalToggleListener[size];
        }
    };
}
