/*
 * Drives the main screen's channel lists on short M3U playlists and checks them through the
 * adapters' cursors: row names, logos and addresses, plus the favourites, sort, search and
 * action-mode state. Channel loading, page switches and dialogs all finish on the main looper, so
 * each step waits with idleUntil before it reads. The helpers build on one another: page picks a
 * pager tab, select opens the selection mode that clickAction needs, and names and logo read rows
 * of the shown fragment. The query helper runs the lists' loader directly, without any screen, so
 * filter combinations can be checked one call at a time.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.net.ku.deltatv.ChannelsScreenTest.m3u;
import static ua.net.ku.deltatv.ChannelsScreenTest.open;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.list.ChannelListAdapter;
import app.channel.list.ReorderHelper;
import app.core.ResourceIds;
import app.core.util.AppPrefs;
import app.playlist.db.ChannelStore;
import app.playlist.db.SaveChannelTask;
import app.playlist.db.SetParentalControlTask;
import e.a.a.a.a.parentalcontrol.LockTimer;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;

/**
 * The channel lists of the main screen: favourites, sorting, search, filters, channel icons and the
 * TV mode's context menu.
 */
public class ChannelListTest extends AppTest {

    /**
     * Three channels, two in News and one in Kids; the file order One TV, Beta, Alpha differs from
     * name order Alpha, Beta, One TV, so the sort tests can tell the two apart.
     */
    static final String LIST = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One TV\nhttp://a/1\n"
            + "#EXTINF:-1 group-title=\"News\",Beta\nhttp://a/2\n"
            + "#EXTINF:-1 group-title=\"Kids\",Alpha\nhttp://a/3\n";

    /** The list page of this tab: 0 All, 1 Favourites, 2 and on the categories. */
    static ChannelsRecyclerFragment page(ChannelsActivity activity, int tab) throws Exception {
        // Passing false switches the page without a smooth scroll.
        activity.viewPager.setCurrentItem(tab, false);
        // idleUntil always idles the main looper once more after the condition holds, so the
        // switch has run before the shown fragment is read.
        idleUntil(() -> ChannelsScreenTest.shownCount(activity) >= 0);
        return activity.getShownChannelsFragment();
    }

    static List<String> names(ChannelsRecyclerFragment fragment) {
        List<String> names = new ArrayList<>();
        // Reads the rows in the adapter's display order through its name column, so the list
        // reflects the current sort and filters.
        for (int i = 0; i < fragment.getChannelsAdapter().getItemCount(); i++) {
            Cursor cursor = fragment.getChannelsAdapter().getItem(i);
            names.add(cursor.getString(fragment.getChannelsAdapter().nameIndex));
        }
        return names;
    }

    /** Long-presses the rows at these positions (the first one opens the selection mode). */
    static void select(ChannelsRecyclerFragment fragment, int... positions) throws Exception {
        // Only the first row is awaited; every position passed must already be laid out, or its
        // view holder is null.
        idleUntil(() -> fragment.recyclerView.findViewHolderForAdapterPosition(positions[0]) != null);
        for (int i = 0; i < positions.length; i++) {
            View row = fragment.recyclerView.findViewHolderForAdapterPosition(positions[i]).itemView;
            // The long press opens the selection mode with the first row; each later tap adds that
            // row to the selection.
            if (i == 0) {
                row.performLongClick();
            } else {
                row.performClick();
            }
        }
        idleUntil(() -> fragment.actionMode != null);
        assertNotNull(fragment.actionMode);
    }

    /**
     * Calls the action-mode callback directly with an item from the open action mode, so select
     * must run first; in these tests id 1 adds or removes favourites and id 4 opens the icon
     * picker.
     */
    static void clickAction(ChannelsRecyclerFragment fragment, int itemId) {
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(itemId));
    }

    @Test
    public void sortByNameAndManualOrderOfFavourites() throws Exception {
        ChannelsActivity activity = open(m3u(LIST));
        ChannelsRecyclerFragment all = page(activity, 0);
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 3);
        // Name sort moves Alpha from third place in the file to first.
        shadowOf(activity).clickMenuItem(ResourceIds.menu_sort_by_name);
        idleUntil(() -> names(all).get(0).equals("Alpha"));
        assertEquals("[Alpha, Beta, One TV]", names(all).toString());
        assertEquals(AppPrefs.SortMode.Name, AppPrefs.getInstance(activity).getChannelsSortMode(false));

        // Selecting all three in name order adds them to favourites as Alpha, Beta, One TV, while
        // their file order is One TV, Beta, Alpha.
        select(all, 0, 1, 2);
        clickAction(all, 1);
        ChannelsRecyclerFragment favourites = page(activity, 1);
        idleUntil(() -> favourites.getChannelsAdapter().getItemCount() == 3);
        shadowOf(activity).clickMenuItem(ResourceIds.menu_sort_by_manual);
        // Manual sort is on once the adapter has a reorder helper and the page shows its snackbar.
        idleUntil(() -> favourites.getChannelsAdapter().reorderHelper != null && favourites.snackbar != null);
        assertNotNull(favourites.snackbar);
        // Favourites keep the order they were added in (not their numbers).
        idleUntil(() -> names(favourites).toString().equals("[Alpha, Beta, One TV]"));
        assertEquals("[Alpha, Beta, One TV]", names(favourites).toString());

        // Dragging the first row below the last.
        ReorderHelper<?> helper = favourites.getChannelsAdapter().reorderHelper;
        RecyclerView list = favourites.recyclerView;
        ReorderHelper.ReorderCallback drag = helper.new ReorderCallback();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Both moves pass the same holder, carrying the first row from position 0 to 1 and then to
        // 2.
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        // Mid-drag, a row is read as the row the cursor is on.
        Cursor row = favourites.getChannelsAdapter().getItem(2);
        long id = row.getLong(favourites.getChannelsAdapter().idColumn);
        // The title and the id come from the same cursor row, so the request has to name One TV
        // with that row's id.
        app.playback.model.PlaybackRequest request = favourites.getChannelsAdapter().readChannel(null, true, row);
        assertEquals("One TV", request.title);
        assertEquals(id, request.channelId);
        // Ending the drag stores the new order; the wait covers the list reloading as Beta, One
        // TV, Alpha.
        drag.clearView(list, first);
        idleUntil(() -> names(favourites).toString().equals("[Beta, One TV, Alpha]"));
        assertEquals("[Beta, One TV, Alpha]", names(favourites).toString());

        // Manual sort ends cleanly after the adapter has left its list.
        list.setAdapter(null);
        // Turning manual sort off has to drop the reorder helper even though the adapter is no
        // longer attached to a RecyclerView.
        favourites.setManualSortMode(false);
        assertEquals(null, favourites.getChannelsAdapter().reorderHelper);
    }

    static MenuItem searchItem(ChannelsActivity activity) {
        // Scans the toolbar for the item whose action view is a SearchView; returns null when the
        // menu has none, as it can just after recreation.
        for (int i = 0; i < activity.toolbar.getMenu().size(); i++) {
            if (activity.toolbar.getMenu().getItem(i).getActionView() instanceof SearchView) {
                return activity.toolbar.getMenu().getItem(i);
            }
        }
        return null;
    }

    @Test
    public void searchFindsChannelsByAnyPartOfTheName() throws Exception {
        ChannelsActivity activity = open(m3u(LIST));
        idleUntil(() -> ChannelsScreenTest.shownCount(activity) == 3);
        searchItem(activity).expandActionView();
        idleUntil(() -> activity.searchFragment != null && activity.searchFragment.isAdded());
        ((SearchView) searchItem(activity).getActionView()).setQuery("one", false);
        // "one" matches "One TV" despite the capital letter, and no other name contains it.
        idleUntil(() -> activity.searchFragment.getChannelsAdapter().getItemCount() == 1);
        assertEquals("[One TV]", names(activity.searchFragment).toString());
    }

    @Test
    public void searchOutlivesRecreationAndClosesOnCollapse() throws Exception {
        ActivityController<ChannelsActivity> controller = ChannelsScreenTest.start(m3u(LIST));
        idleUntil(() -> ChannelsScreenTest.shownCount(controller.get()) == 3);
        searchItem(controller.get()).expandActionView();
        idleUntil(() -> controller.get().searchFragment != null && controller.get().searchFragment.isAdded());
        ((SearchView) searchItem(controller.get()).getActionView()).setQuery("alpha", false);
        idleUntil(() -> controller.get().searchFragment.getChannelsAdapter().getItemCount() == 1);

        controller.recreate();
        ChannelsActivity activity = controller.get();
        // After recreation the fragment, its adapter and the rebuilt menu come back at different
        // times, so the wait covers all of them.
        idleUntil(() -> activity.searchFragment != null && activity.searchFragment.getChannelsAdapter() != null
                && activity.searchFragment.getChannelsAdapter().getItemCount() == 1 && searchItem(activity) != null);
        assertEquals("[Alpha]", names(activity.searchFragment).toString());
        assertEquals("alpha", ((SearchView) searchItem(activity).getActionView()).getQuery().toString());

        // Collapsing the search view removes the search fragment and brings the pager back.
        searchItem(activity).collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.searchFragment);
        assertEquals(View.GONE, activity.searchContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.viewPager.getVisibility());
    }

    @Test
    public void changedIconIsShownInTheList() throws Exception {
        ChannelsActivity activity = open(m3u(LIST));
        ChannelsRecyclerFragment all = page(activity, 0);
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 3);
        select(all, 1);
        // Position 1 in file order is Beta; action 4 asks the system for an image document.
        clickAction(all, 4);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Delivering the picked address as the activity result stores it as Beta's logo, which the
        // list then reads back.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/beta.png")));
        idleUntil(() -> "content://pictures/beta.png".equals(logo(all, 1)));
        assertEquals("content://pictures/beta.png", logo(all, 1));

        // Settings clear the custom icons.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.click(settings, "clear_custom_icons");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> logo(all, 1) == null);
        assertEquals(null, logo(all, 1));
    }

    static String logo(ChannelsRecyclerFragment fragment, int position) {
        Cursor cursor = fragment.getChannelsAdapter().getItem(position);
        // Returns null when the adapter has no row at that position.
        return cursor == null ? null : cursor.getString(fragment.getChannelsAdapter().logoIndex);
    }

    @Test
    public void favouritesMatchByNameOrByAddress() throws Exception {
        // Two rows share the name One TV under different addresses, so matching by name and
        // matching by address give different favourites.
        ChannelsActivity activity = open(m3u("#EXTM3U\n#EXTINF:-1,One TV\nhttp://a/1\n#EXTINF:-1,Beta\nhttp://a/2\n"
                + "#EXTINF:-1,One TV\nhttp://a/9\n"));
        ChannelsRecyclerFragment all = page(activity, 0);
        idleUntil(() -> all.getChannelsAdapter().getItemCount() == 3);
        select(all, 0);
        assertEquals("Add to favorites", String.valueOf(all.actionMode.getMenu().findItem(1).getTitle()));
        clickAction(all, 1);
        ChannelsRecyclerFragment favourites = page(activity, 1);
        idleUntil(() -> favourites.getChannelsAdapter().getItemCount() == 2);
        // Adding the a/1 row while matching by name shows both One TV rows.
        assertEquals("[One TV, One TV]", names(favourites).toString());

        AppPrefs.getInstance(activity).prefs.edit().putString("match_favorites", "match_favorites_by_url").commit();
        // Under address matching the favourite added by name matches no row.
        idleUntil(() -> favourites.getChannelsAdapter().getItemCount() == 0);
        assertEquals(0, favourites.getChannelsAdapter().getItemCount());
        page(activity, 0);
        select(all, 2);
        clickAction(all, 1);
        page(activity, 1);
        idleUntil(() -> favourites.getChannelsAdapter().getItemCount() == 1);
        assertEquals("http://a/9", favourites.getChannelsAdapter().getItem(0).getString(favourites.getChannelsAdapter().urlIndex));

        AppPrefs.getInstance(activity).prefs.edit().putString("match_favorites", "match_favorites_by_name").commit();
        // Back on name matching both One TV rows show, and removing both leaves the list empty.
        idleUntil(() -> favourites.getChannelsAdapter().getItemCount() == 2);
        select(favourites, 0, 1);
        assertEquals("Remove from favorites", String.valueOf(favourites.actionMode.getMenu().findItem(1).getTitle()));
        clickAction(favourites, 1);
        idleUntil(() -> favourites.getChannelsAdapter().getItemCount() == 0);
        assertEquals(0, favourites.getChannelsAdapter().getItemCount());
    }

    /** The rows the lists' query gives for these filters. */
    static List<String> query(ChannelsActivity activity, boolean favourites, String category, String search) {
        // Builds a fresh adapter and runs its loader synchronously on the test thread, so no page
        // or looper is involved; names come back in cursor order.
        CursorLoader loader = new ChannelListAdapter(activity, false, false, null, false)
                .loadChannels(activity.getCurrentSourceId(), favourites, category, search, null);
        List<String> names = new ArrayList<>();
        try (Cursor cursor = loader.loadInBackground()) {
            for (int i = 0; cursor.moveToPosition(i); i++) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    @Test
    public void listFiltersCombine() throws Exception {
        ChannelsActivity activity = open(m3u(LIST));
        ChannelStore store = new ChannelStore(activity);
        // Beta becomes a favourite, which the second query uses.
        new SaveChannelTask(store, "Beta", "http://a/2", true).run();
        assertEquals("[One TV, Beta]", query(activity, false, "News", null).toString());
        // Favourites are not split by category.
        assertEquals("[Beta]", query(activity, true, "Kids", null).toString());
        // "LPH" finds Alpha in a different case; "one-tv" finds One TV, whose name has a space
        // there, not a hyphen; "!" returns all three.
        assertEquals("[Alpha]", query(activity, false, null, "LPH").toString());
        assertEquals("[One TV]", query(activity, false, null, "one-tv").toString());
        assertEquals("[One TV, Beta, Alpha]", query(activity, false, null, "!").toString());

        // Locked channels are hidden only while parental control is on.
        new SetParentalControlTask(store, true, "Beta").run();
        AppPrefs.getInstance(activity).prefs.edit().putBoolean("hide_parental_lock_channels", true).commit();
        LockTimer.getLongLockInstance(activity).extendLock();
        // With Beta locked and hiding enabled, extending the long lock still leaves Beta in the
        // list.
        assertEquals("[One TV, Beta]", query(activity, false, "News", null).toString());
        // Writing this value to LockTimer's stored view time removes Beta from the News results.
        LockTimer.getLongLockInstance(activity).prefs.edit().putLong("parental_control_lock_time_view", 1).commit();
        assertEquals("[One TV]", query(activity, false, "News", null).toString());
    }

    @Test
    public void tvModeOffersAContextMenu() throws Exception {
        // TV mode is set before the screen opens, so the screen reads it at start.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("tv_mode", true).commit();
        ChannelsActivity activity = open(m3u(LIST));
        ChannelsRecyclerFragment all = page(activity, 0);
        idleUntil(() -> all.recyclerView.findViewHolderForAdapterPosition(1) != null);
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In TV mode a long press opens a dialog menu rather than the selection mode.
        assertEquals(null, all.actionMode);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()));
        }
        assertEquals("[Play, TV guide, Add to favorites, Lock with parental control, Change icon]", items.toString());
        menu.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://a/2", shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
