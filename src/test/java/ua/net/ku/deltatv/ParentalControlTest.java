/*
 * Robolectric tests of parental control on a three-channel playlist. They open the channel screen,
 * select rows, run the lock action, answer the PIN dialog, and then check which rows the adapter
 * reports as locked or shown. Every helper idles the main looper until a condition holds, because
 * dialogs, rows and lock changes arrive through posted work. Some tests seed preferences and run
 * the lock task before the screen opens, so the activity reads that state when it starts. The last
 * test checks the two lock timers on their own, without any screen.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.net.ku.deltatv.ChannelListTest.clickAction;
import static ua.net.ku.deltatv.ChannelListTest.names;
import static ua.net.ku.deltatv.ChannelListTest.page;
import static ua.net.ku.deltatv.ChannelListTest.select;
import static ua.net.ku.deltatv.ChannelsScreenTest.m3u;
import static ua.net.ku.deltatv.ChannelsScreenTest.open;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.ResourceIds;
import app.core.util.AppPrefs;
import app.playlist.db.ChannelStore;
import app.playlist.db.SetParentalControlTask;
import e.a.a.a.a.parentalcontrol.LockTimer;
import e.a.a.a.a.parentalcontrol.PinCodeDialogFragment;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Parental control: locking channels with the PIN, playing a locked channel, the drawer's global
 * switch, hiding locked channels, the lock on a fresh start and the lock times.
 */
public class ParentalControlTest extends AppTest {

    static final String LIST = ChannelListTest.LIST;

    /**
     * The dialog is added through the fragment manager after the triggering click, so the looper
     * is idled until the tag resolves, and the same lookup is then returned.
     */
    static PinCodeDialogFragment pinDialog(ChannelsActivity activity) throws Exception {
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PinCodeDialogFragment") != null);
        return (PinCodeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PinCodeDialogFragment");
    }

    /**
     * Idling after the click lets the dialog's handling of the PIN run before the caller checks
     * locks, started activities or whether the dialog still shows.
     */
    static void enterPin(PinCodeDialogFragment dialog, String pin) {
        dialog.pinInput.setText(pin);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RecyclerView binds rows on a later layout pass, so the holder for the position may not exist
     * right after the list fills. The helper waits for it, clicks its row view, and idles so that
     * the click's results are posted.
     */
    static void tap(ChannelsRecyclerFragment fragment, int position) throws Exception {
        idleUntil(() -> fragment.recyclerView.findViewHolderForAdapterPosition(position) != null);
        fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * When the adapter gives no item at the position, for example after hidden rows shrink the
     * list, the row counts as unlocked and isLocked is never given null.
     */
    static boolean locked(ChannelsRecyclerFragment fragment, int position) {
        return fragment.getChannelsAdapter().getItem(position) != null
                && fragment.getChannelsAdapter().isLocked(fragment.getChannelsAdapter().getItem(position));
    }

    @Test
    public void lockedChannelPlaysAfterPin() throws Exception {
        // The screen is opened with no PIN stored, so the first lock must define one.
        ChannelsActivity activity = open(m3u(LIST));
        ChannelsRecyclerFragment all = page(activity, 0);
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 3);
        select(all, 1);
        // Action item 2 of the selection menu is the lock/unlock toggle, as its titles in a later
        // test show.
        clickAction(all, 2);

        // No PIN yet: it is set first, entered twice.
        PinCodeDialogFragment setPin = pinDialog(activity);
        // The same dialog takes both entries: the first chooses the PIN and the second confirms
        // it. Only after the second does row 1 become locked.
        enterPin(setPin, "1234");
        enterPin(setPin, "1234");
        idleUntil(() -> locked(all, 1));
        assertTrue(locked(all, 1));

        tap(all, 1);
        // Tapping a locked row starts nothing at first; it opens the PIN dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        PinCodeDialogFragment askPin = pinDialog(activity);
        enterPin(askPin, "1234");
        // After the right PIN, the delayed playback starts the player on Beta's stream.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://a/2", play.getData().toString());
    }

    /**
     * The commit is synchronous, so the PIN and the hide flag are stored before the activity reads
     * them. The lock task is run on this thread, so the named channel is already marked locked
     * when the list loads.
     */
    static ChannelsActivity openLocked(String pin, boolean hide, String lockedName) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance(app).prefs.edit().putString("parental_control_pin_code", pin)
                .putBoolean("hide_parental_lock_channels", hide).commit();
        new SetParentalControlTask(new ChannelStore(app), true, lockedName).run();
        return open(m3u(LIST));
    }

    @Test
    public void globalSwitchShowsAndHidesLockedChannels() throws Exception {
        // With hiding on, Beta is locked and not listed, leaving two rows.
        ChannelsActivity activity = openLocked("1234", true, "Beta");
        ChannelsRecyclerFragment all = page(activity, 0);
        // Locked again on start: the switch is on and the locked channel is hidden.
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 2);
        assertEquals("[One TV, Alpha]", names(all).toString());
        // The drawer's switch reflects whether parental control is in force.
        SwitchCompat toggle = activity.parentalToggle.switchCompat;
        assertTrue(toggle.isChecked());

        // Off needs the PIN: cancelling leaves it on, a wrong one is refused.
        activity.navigationView.getMenu().performIdentifierAction(ResourceIds.menu_parent_control, 0);
        pinDialog(activity).getDialog().cancel();
        // Waits until the cancelled dialog is removed. Otherwise the next pinDialog call could
        // return this old instance instead of the one opened by the next click.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PinCodeDialogFragment") == null);
        assertTrue(toggle.isChecked());
        activity.navigationView.getMenu().performIdentifierAction(ResourceIds.menu_parent_control, 0);
        PinCodeDialogFragment pin = pinDialog(activity);
        // A wrong PIN is refused, and the dialog stays up for another try.
        enterPin(pin, "0000");
        assertTrue(pin.getDialog().isShowing());
        enterPin(pin, "1234");
        // The right PIN turns control off, so Beta shows again between One TV and Alpha.
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 3);
        assertEquals("[One TV, Beta, Alpha]", names(all).toString());
        assertFalse(toggle.isChecked());

        // On again needs no PIN.
        activity.navigationView.getMenu().performIdentifierAction(ResourceIds.menu_parent_control, 0);
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 2);
        assertEquals(2, all.getChannelsAdapter().getItemCount());
        assertTrue(toggle.isChecked());
    }

    @Test
    public void lockChangesAskThePinOnceAMinute() throws Exception {
        // Locked rows stay visible here (hide off), so positions 0 to 2 keep pointing at the same
        // channels throughout.
        ChannelsActivity activity = openLocked("1234", false, "Beta");
        ChannelsRecyclerFragment all = page(activity, 0);
        idleUntil(() -> locked(all, 1));

        // A mixed selection is locked as a whole, after the PIN.
        select(all, 0, 1);
        assertEquals("Lock with parental control", String.valueOf(all.actionMode.getMenu().findItem(2).getTitle()));
        clickAction(all, 2);
        // The PIN is read also where no screen has made the long lock yet.
        LockTimer.longLockInstance = null;
        enterPin(pinDialog(activity), "1234");
        idleUntil(() -> locked(all, 0));
        assertTrue(locked(all, 0) && locked(all, 1));

        // Within the minute no PIN is asked.
        select(all, 2);
        clickAction(all, 2);
        idleUntil(() -> locked(all, 2));
        assertTrue(locked(all, 2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PinCodeDialogFragment"));

        // A minute later it is asked again.
        AppPrefs.getInstance(activity).prefs.edit().putLong("parental_control_lock_time_edit", System.currentTimeMillis() - 1).commit();
        select(all, 2);
        // Row 2 is now locked, so the same action offers Unlock, and this time it needs the PIN
        // again.
        assertEquals("Unlock from parental control", String.valueOf(all.actionMode.getMenu().findItem(2).getTitle()));
        clickAction(all, 2);
        enterPin(pinDialog(activity), "1234");
        idleUntil(() -> !locked(all, 2));
        assertFalse(locked(all, 2));
    }

    @Test
    public void parentalControlIsOnAgainAfterAFreshStartOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance(app).prefs.edit().putString("parental_control_pin_code", "1234").commit();
        // Extending the long lock makes the channels count as unlocked.
        LockTimer.getLongLockInstance(app).extendLock();
        // The internal-launch extra marks this start as a return from within the app, so the
        // extended unlock is kept and the switch stays off.
        Intent restart = new Intent(app, ChannelsActivity.class).putExtra("ru.bellevio.android.iptv.internalLaunch", true);
        ChannelsActivity restarted = Robolectric.buildActivity(ChannelsActivity.class, restart).setup().get();
        assertFalse(restarted.parentalToggle.switchCompat.isChecked());

        // With lock-on-exit off, even a plain fresh start leaves control off.
        AppPrefs.getInstance(app).prefs.edit().putBoolean("parental_control_lock_on_exit", false).commit();
        assertFalse(Robolectric.buildActivity(ChannelsActivity.class).setup().get().parentalToggle.switchCompat.isChecked());

        // With lock-on-exit on, a fresh start turns control back on.
        AppPrefs.getInstance(app).prefs.edit().putBoolean("parental_control_lock_on_exit", true).commit();
        ChannelsActivity started = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertTrue(started.parentalToggle.switchCompat.isChecked());
        // The earlier activity's switch flips too, so switches follow shared lock state and not
        // state fixed at creation.
        assertTrue(restarted.parentalToggle.switchCompat.isChecked());
    }

    @Test
    public void lockTimersKeepTheirOwnTimes() {
        Context app = RuntimeEnvironment.getApplication();
        LockTimer view = LockTimer.getLongLockInstance(app);
        LockTimer edit = LockTimer.getEditLockInstance(app);
        // Nothing stored yet: locked.
        assertTrue(view.isExpired() && edit.isExpired());
        // lock(false) unlocks only the edit timer; the view timer keeps its own stored time.
        edit.lock(false);
        assertFalse(edit.isExpired());
        assertTrue(view.isExpired());
        // The stored value is an expiry time about a minute ahead. The range 55 s to 60 s leaves
        // room for a slow run between storing and reading.
        long left = edit.prefs.getLong("parental_control_lock_time_edit", 0) - System.currentTimeMillis();
        assertTrue(left > 55_000 && left <= 60_000);

        // Locking takes effect at once, as the drawer's switch shows right after it.
        for (int i = 0; i < 200; i++) {
            view.lock(false);
            view.lock(true);
            assertTrue(view.isExpired());
        }
    }
}
