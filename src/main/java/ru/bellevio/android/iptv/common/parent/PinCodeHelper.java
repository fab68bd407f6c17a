/*
 * Supports PIN-gated UI with a listener contract and two implementations. The listener interface
 * extends Parcelable so that a listener can be handed to the PIN dialog fragment. EmptyListener
 * does nothing and unparcels to one shared instance. lockPreference installs a PreferenceLocker on
 * a preference. The first click opens the PIN dialog and consumes the click. Once the PIN is
 * accepted, the preference's list row is clicked again with a one-shot bypass flag, so the normal
 * click handling runs.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import e.a.a.a.a.parentalcontrol.PinCodeDialogFragment;

public final class PinCodeHelper {
    /**
     * createFromParcel returns this instance, so every unparcelled EmptyListener is this same
     * object.
     */
    public final static EmptyListener EMPTY_LISTENER = new EmptyListener();

    public interface PinCodeDialogListener<T> extends Parcelable {
        void onPinAccepted(T context, Context appContext);

        void onPinDismissed(T context);
    }

    public static void lockPreference(final PreferenceActivity activity, Preference preference) {
        preference.setOnPreferenceClickListener(new PreferenceLocker(activity));
    }

    /**
     * It implements the raw interface, so it can stand in wherever a listener of any type argument
     * is expected.
     */
    public static class EmptyListener implements PinCodeDialogListener {
        @Override
        public void onPinAccepted(Object context, Context appContext) {
            // Nothing
        }

        @Override
        public void onPinDismissed(Object context) {
            // Nothing
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Nothing is written because there is no state, and the creator reads nothing back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<EmptyListener> CREATOR = new Creator<EmptyListener>() {
            @Override
            public EmptyListener createFromParcel(Parcel source) {
                return EMPTY_LISTENER;
            }

            @Override
            public EmptyListener[] newArray(int size) {
                return new EmptyListener[size];
            }
        };
    }

    private static class PreferenceLocker implements Preference.OnPreferenceClickListener, PinCodeDialogListener {
        private final PreferenceActivity activity;
        private Preference preference;
        /**
         * This is a one-shot flag: onPinAccepted sets it, and the next click clears it and passes
         * through.
         */
        private boolean bypassNextClick;

        public PreferenceLocker(PreferenceActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (bypassNextClick) {
                bypassNextClick = false;
                // Returning false leaves the click unhandled, so the preference's default click
                // behaviour runs.
                return false;
            }

            // The clicked preference is remembered so that onPinAccepted can find its row in the
            // list.
            this.preference = preference;

            PinCodeDialogFragment dialog = PinCodeDialogFragment.newInstance(this, false);
            // onPinAccepted casts its first argument to PreferenceActivity, so the dialog must
            // deliver an activity there.
            dialog.overrideContext = activity;
            dialog.showDialog();

            // Returning true consumes the click, so the preference does nothing until the PIN is
            // accepted.
            return true;
        }

        @Override
        public void onPinAccepted(Object context, Context appContext) {
            // The flag must be set before performItemClick, because that click comes back through
            // onPreferenceClick. The list shows the groups' items in one run, so the preference's
            // row is looked up there: its order counts only within its group.
            bypassNextClick = true;
            ListView list = ((PreferenceActivity) context).getListView();
            for (int position = 0; position < list.getCount(); position++) {
                // Rows are matched by identity, and the loop stops at the first match.
                if (list.getItemAtPosition(position) == preference) {
                    list.performItemClick(null, position, 0);
                    break;
                }
            }
        }

        @Override
        public void onPinDismissed(Object context) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Neither the activity nor the preference is written, and createFromParcel throws, so an
         * instance cannot be rebuilt from a parcel.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public static final Creator<PreferenceLocker> CREATOR = new Creator<PreferenceLocker>() {
            @Override
            public PreferenceLocker createFromParcel(Parcel source) {
                throw new UnsupportedOperationException();
            }

            @Override
            public PreferenceLocker[] newArray(int size) {
                return new PreferenceLocker[size];
            }
        };
    }
}
