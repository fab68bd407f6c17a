/*
 * Keeps a lock deadline per key in the default SharedPreferences. A lock counts as expired once
 * the current time reaches the stored millisecond value, so a missing value of 0 is always
 * expired. lockNow stores the current time, expiring the lock at once, while extendLock stores now
 * plus the instance's duration. Two singletons share the store: a one-minute edit lock under its
 * own key, and a long lock under the base key.
 */
package e.a.a.a.a.parentalcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class LockTimer {
    /**
     * Once created, getEditLockInstance and getLongLockInstance ignore the Context they are given.
     */
    public static LockTimer editLockInstance;
    public static LockTimer longLockInstance;

    public final SharedPreferences prefs;

    private LockTimer(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * true expires the lock immediately; false moves the deadline one duration ahead.
     */
    public void lock(boolean auto) {
        if (auto) {
            lockNow();
        } else {
            extendLock();
        }
    }

    public String getKey() {
        return "parental_control_lock_time_view";
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= prefs.getLong(getKey(), 0);
    }

    /**
     * The PIN sits under one fixed key, so both instances give the same answer.
     */
    public boolean hasPinCode() {
        return prefs.getString("parental_control_pin_code", null) != null;
    }

    public long getDuration() {
        // every instance overrides this
        throw new NullPointerException();
    }

    public void lockNow() {
        long curTime = System.currentTimeMillis();
        prefs.edit().putLong(getKey(), curTime).apply();
    }
    public void extendLock() {
        long expireTime = System.currentTimeMillis() + getDuration();
        prefs.edit().putLong(getKey(), expireTime).apply();
    }

    public static LockTimer getEditLockInstance(Context context) {
        if (editLockInstance == null) {
            editLockInstance = new LockTimer(context) {

                @Override
                public String getKey() {
                    return "parental_control_lock_time_edit";
                }

                @Override
                public long getDuration() {
                    return DateUtils.MINUTE_IN_MILLIS;
                }
            };
        }

        return editLockInstance;
    }

    public static LockTimer getLongLockInstance(Context context) {
        if (longLockInstance == null) {
            longLockInstance = new LockTimer(context) {

                @Override
                public long getDuration() {
                    // 1000 × 24 hours is 24,000 hours, or 1000 days, in milliseconds.
                    return 1000 * 24 * DateUtils.HOUR_IN_MILLIS;
                }
            };
        }

        return longLockInstance;
    }
}
