/*
 * Shows a playlist's channels in a recycler list fed by a cursor loader, and lets the user play,
 * sort, favorite, parental-lock and reorder them. onAttach wraps the activity as the host and
 * builds the lock checker, onCreate reads the arguments and the saved sort mode and listens for
 * preference changes, and onActivityCreated wires the adapter and starts the loader through
 * loadPlaylist. The loader callbacks query the adapter with the current playlistId, favorites,
 * category and currentSearch, swap the cursor in and notify the DataObservers. Channel actions
 * come from a context menu or, when the host has none, from a long-press action mode, and both
 * paths end in onChannelMenuItemSelected with a list of adapter positions. Sort choices are saved
 * to preferences and restart the query, while manual sort switches the adapter's reorder helper
 * and a snackbar.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.channel.list.ChannelAdapter;
import app.channel.list.ChannelViewHolder;
import app.channel.list.ReorderHelper;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.PlayerHost;
import app.core.RecyclerFragment;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.util.AppPrefs;
import app.core.util.FillLevel;
import e.a.a.a.a.parentalcontrol.LockTimer;
import e.a.a.a.a.parentalcontrol.ParentalLockChecker;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.PlaybackRequest;
import app.playlist.db.ChannelStore;
import app.playlist.db.SaveChannelTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public abstract class ChannelsRecyclerFragment extends RecyclerFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = ChannelsRecyclerFragment.class.getSimpleName();

    /**
     * The single loader id used by loadPlaylist, reloadChannels and the match_favorites preference
     * handler.
     */
    private static final int LOADER_ID = 0;

    /**
     * Ids of the channel menu items; onChannelMenuItemSelected switches on them, so they must stay
     * distinct from one another.
     */
    private static final int MENU_OPEN_ITEM_ID = 0;
    private static final int MENU_FAVORITE_ITEM_ID = 1;
    private static final int MENU_ADULT_ITEM_ID = 2;
    private static final int MENU_EPG_ITEM_ID = 3;
    private static final int MENU_CHANGE_ICON_ITEM_ID = 4;

    private static final String EXTRA_PLAYLIST_ID = "playlist_id";
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_FAVORITES = "favorites";

    /**
     * Maps sort submenu item ids to sort modes; onOptionsItemSelected treats any id with a
     * non-null entry as a sort choice.
     */
    public static SparseArray<AppPrefs.SortMode> sortModes = new SparseArray<>();
    static {
        sortModes.put(ResourceIds.menu_sort_by_manual, AppPrefs.SortMode.Manual);
        sortModes.put(ResourceIds.menu_sort_by_number, AppPrefs.SortMode.Number);
        sortModes.put(ResourceIds.menu_sort_by_name, AppPrefs.SortMode.Name);
        sortModes.put(ResourceIds.menu_sort_by_url, AppPrefs.SortMode.Url);
    }

    /**
     * Notified on every loader event; callers iterate over a copy of the list, so an observer may
     * add or remove itself inside a callback.
     */
    public interface DataObserver {
        void onLoadStarted();
        void onLoaderReset();
        void onLoadFinished();
    }

    /**
     * -2 means no playlist was given, and onActivityCreated then uses host.getCurrentSourceId(). If
     * arguments exist without the key, onCreate sets 0 instead, since Bundle.getLong defaults to
     * 0.
     */
    public long playlistId = -2;
    /**
     * category, favorites and currentSearch filter the query and are read only when the loader is
     * created.
     */
    public String category;
    public boolean favorites;
    public String currentSearch;
    /**
     * Non-null exactly while the manual sort snackbar is shown; setManualSortMode checks it so
     * only one snackbar exists at a time.
     */
    public Snackbar snackbar;
    /**
     * After onAttach this is a ParentalControlChannelPlayDecorator around the activity, so plays,
     * schedules and logo callbacks pass through the decorator.
     */
    public PlayerHost host;
    /**
     * Set in onCreate from preferences, changed by onOptionsItemSelected, and read when building
     * the sort menu and deciding on the snackbar.
     */
    public AppPrefs.SortMode sortMode;

    public ParentalLockChecker lockChecker;

    public final ChannelsLoaderCallbacks loaderCallbacks = new ChannelsLoaderCallbacks();

    public ItemSelectionListener selectionListener = new ItemSelectionListener();
    public ActionMode.Callback actionModeCallback = new ActionModeCallback();

    public List<DataObserver> observers = new ArrayList<>();
    /**
     * Non-null only while the long-press selection mode is active; onDestroyActionMode resets it
     * to null.
     */
    public ActionMode actionMode;

    public class ChannelsLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader onCreateLoader(int loaderId, Bundle args) {

            // Iterating over a copy avoids a ConcurrentModificationException when an observer
            // unregisters during its callback.
            for (DataObserver observer : new ArrayList<>(observers)) {
                observer.onLoadStarted();
            }

            // The query captures the current playlistId, favorites, category and currentSearch.
            // Changing them later has no effect until reloadChannels() or loadPlaylist() recreates
            // the loader.
            return getChannelsAdapter().loadChannels(
                    playlistId,
                    favorites,
                    category,
                    currentSearch,
                    null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {

            Cursor cursor = (Cursor) data;
            // The adapter gets the new rows before the observers hear that loading finished, so
            // they can read the updated item count.
            getChannelsAdapter().swapCursor(cursor);

            for (DataObserver observer : new ArrayList<>(observers)) {
                observer.onLoadFinished();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Clears the adapter's data before the observers are told, so none of them sees rows
            // from the cursor being released.
            getChannelsAdapter().swapCursor(null);

            for (DataObserver observer : new ArrayList<>(observers)) {
                observer.onLoaderReset();
            }
        }
    }

    public abstract ChannelAdapter<?> getChannelsAdapter();

    /**
     * Looks up the shared instance on each call instead of caching it in a field.
     */
    public AppPrefs getPreferences() {
        return AppPrefs.getInstance(getContext());
    }

    /**
     * Opens channel with position {@code position} playing it. */
    public void openChannel(int position) {
        // Turns the row at the position into a PlaybackRequest tagged with this list's category
        // and favorites flag, then into a command; a missing cursor or a null command means
        // nothing plays.
        ChannelAdapter<?> adapter = getChannelsAdapter();
        Cursor c = adapter.getItem(position);
        if (c == null)
            return;

        PlaybackRequest request = adapter.readChannel(category, favorites, c);

        Context context = requireContext();
        PlayCommand command = PlayCommands.restoreCommand(
                context, getChildFragmentManager(), request);
        if (command != null) {
            host.play(command);
        }
    }

    /**
     * Reloads the channels when parental lock channels are hidden, otherwise redraws the list.
     */
    public void refreshChannels() {
        AppPrefs prefs = AppPrefs.getInstance(getContext());
        // With hidden locked channels the row set itself may change, so the query must run again;
        // otherwise only the row bindings need refreshing.
        if (prefs.prefs.getBoolean("hide_parental_lock_channels", false)) {
            reloadChannels();
        } else {
            getChannelsAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Needs the view to exist, since getView() is dereferenced; onContextItemSelected uses it so
     * that only the visible fragment acts on a context item.
     */
    public final boolean isShownToUser() {
        // Is fragment visible to the user?
        return getUserVisibleHint() && isVisible() && getView().isShown();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ChannelAdapter<?> channelsAdapter = getChannelsAdapter();
        // A tap plays the channel; onBindMoreButton returns false for every row.
        channelsAdapter.itemClickListener = new ChannelAdapter.ItemClickListener() {

            @Override
            public void onItemClick(int position, View ch) {
                openChannel(position);
            }

            @Override
            public boolean onBindMoreButton(Cursor cursor, View ch) {
                return false;
            }
        };

        // Logo events go to the wrapped host set in onAttach.
        channelsAdapter.logoListener = host;

        ImprovedRecyclerView recyclerView = this.recyclerView;
        recyclerView.setAdapter(channelsAdapter);
        recyclerView.setNestedScrollingEnabled(true);

        // register context menu for playing channel
        if (host.hasChannelContextMenu()) {
            registerForContextMenu(recyclerView);
        } else {
            // Without the context menu, a long press selects channels in an action mode.
            channelsAdapter.itemDragListeners.add(selectionListener);
        }

        // Example: a fragment created without arguments keeps -2 and loads
        // host.getCurrentSourceId(); one with arguments loads the stored id, or 0 if the key is
        // absent.
        long id = playlistId;
        if (id == -2) {
            id = host.getCurrentSourceId();
        }

        // Stores the id and builds a fresh loader, which in turn triggers onCreateLoader.
        loadPlaylist(id);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The favorites list gets its own empty view, whose tip is formatted with the label of the
        // add-to-favorites menu item so the text names the exact option.
        if (favorites) {
            View emptyView = inflater.inflate(
                    LayoutIds.include_favorites_empty, container, false);

            TextView tip = emptyView.findViewById(ResourceIds.tip);
            String template = getString(StringIds.favorites_tip);
            String menuItem = getString(StringIds.channel_option_add_to_favorites);
            tip.setText(String.format(template, menuItem));
            recyclerView.setEmptyView(emptyView);
        }

        return result;
    }


    @Override
    public void onDestroy() {
        // Matches the registration done in onCreate.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        // Turns off the reorder helper and dismisses any snackbar before the adapter is detached
        // from the list.
        setManualSortMode(false);
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Example: the name sort item maps to SortMode.Name; an id with no entry yields null and
        // falls through to the superclass.
        AppPrefs.SortMode newSortMode = sortModes.get(itemId);
        if (newSortMode != null) {
            if (sortMode != newSortMode) {
                sortMode = newSortMode;

                // save new order
                getPreferences().prefs.edit()
                        .putInt(favorites ? "favorites_channels_sort_mode" : "channels_sort_mode", newSortMode.ordinal())
                        .apply();

                // update menu
                FragmentActivity activity = requireActivity();
                // Rebuilding the options menu moves the check mark to the new sort item.
                activity.invalidateOptionsMenu();

                // Restarts the loader so the list is queried again under the new mode.
                reloadChannels();
            }

            // Any sort choice, even reselecting the current one, turns the reorder helper on when
            // isTvMode() is false.
            if (!isTvMode()) {
                setManualSortMode(true);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        ChannelAdapter<?> adapter = getChannelsAdapter();

        // Rows are rebound only when the channel-number setting really changed since the last
        // resume.
        boolean showNumbers = getPreferences().isShowChannelNumbers();
        if (showNumbers != adapter.showNumbers) {
            adapter.showNumbers = showNumbers;
            adapter.notifyDataSetChanged();
        }

        // Runs on every resume so parental-lock changes made elsewhere show up.
        refreshChannels();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Restarts the loader because this setting changes which rows the query returns.
        if ("hide_parental_lock_channels".equals(key)) {
            reloadChannels();
        }

        if ("match_favorites".equals(key)) {
            // forceLoad reruns the existing query without rebuilding it.
            // The loader is null before loadPlaylist has run.
            Loader loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader != null)
                loader.forceLoad();
            else
                Log.e(TAG, "loader is null");
        }

        // tv_mode decides isTvMode(), which changes the manual sort title in the menu.
        // Setting the same adapter again rebinds every row.
        if ("tv_mode".equals(key)) {
            Activity activity = getActivity();
            if (activity != null)
                activity.invalidateOptionsMenu();

            setManualSortMode(false);
            recyclerView.setAdapter(getChannelsAdapter());
        }
    }

    /**
     * Adds the favorite and parental items when an adapter exists, titled from the selection
     * state; FULL means every selected row already has the flag, so the item removes it. Example:
     * three rows selected with two favorites gives a non-FULL state, so the item reads
     * add-to-favorites. Schedule and change-icon items appear only for a single position, and the
     * last one only when the host allows it.
     */
    public final void addChannelMenuItems(Menu menu, List<Integer> positions) {

        ChannelAdapter<?> adapter = getChannelsAdapter();
        if (adapter != null) {
            int favoriteTitle;
            int favoriteIcon;

            FillLevel selection = adapter.favoriteSelectionState(positions);
            if (selection != FillLevel.FULL) {
                favoriteTitle = StringIds.channel_option_add_to_favorites;
                favoriteIcon = DrawableIds.ic_star_empty;
            } else {
                favoriteTitle = StringIds.channel_option_remove_from_favorites;
                favoriteIcon = DrawableIds.ic_star;
            }

            MenuItem favorite = menu.add(0, MENU_FAVORITE_ITEM_ID, 2, favoriteTitle);
            favorite.setIcon(favoriteIcon);
            favorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            int adultTitle;
            int adultIcon;

            if (adapter.parentalSelectionState(positions) != FillLevel.FULL) {
                adultTitle = StringIds.channel_option_add_to_parentalcontrol;
                adultIcon = DrawableIds.ic_lock_open;

            } else {
                adultTitle = StringIds.channel_option_remove_from_parentalcontrol;
                adultIcon = DrawableIds.ic_lock_close;
            }

            MenuItem adultItem = menu.add(0, MENU_ADULT_ITEM_ID, 3, adultTitle);
            adultItem.setIcon(adultIcon);
            adultItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (positions.size() == 1) {
            menu.add(0, MENU_EPG_ITEM_ID, 1, StringIds.channel_option_epg)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            if (host != null && host.canChangeChannelIcon()) {
                MenuItem changeIcon = menu.add(0, MENU_CHANGE_ICON_ITEM_ID, 5, StringIds.channel_option_change_icon);
                changeIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    /**
     * Passes the channel with position {@code position} to the host,
     * unless its item id is 0.
     */
    public void showSchedule(int position) {

        ChannelAdapter<?> adapter = getChannelsAdapter();
        // An item id of 0 is treated as a row with no channel, so no schedule is requested.
        long itemId = adapter.getItemId(position);
        if (itemId != 0) {
            Cursor item = adapter.getItem(position);
            host.showSchedule(itemId, adapter.getNumber(item), adapter.getName(item));
        }
    }

    /**
     * Checks each adapter position but counts only rows that currently have a bound view holder
     * found by stable item id, so rows without a holder never count as selected. Returns Integer
     * positions in ascending order.
     */
    public static List getSelectedPositions(ChannelsRecyclerFragment fragment) {
        List result = new ArrayList();

        RecyclerView recyclerView = fragment.recyclerView;
        ChannelAdapter<?> adapter = fragment.getChannelsAdapter();

        for (int pos = 0; pos < adapter.getItemCount(); pos++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(adapter.getItemId(pos));
            if (holder != null && holder.itemView.isSelected())
                result.add(pos);
        }

        return result;
    }

    public final void onChannelMenuItemSelected(MenuItem menuItem, List<Integer> positions) {

        switch (menuItem.getItemId()) {

            case ChannelsRecyclerFragment.MENU_OPEN_ITEM_ID:
                // Open, schedule and change-icon act on the first position only; the context menu
                // always passes a single one.
                openChannel(positions.iterator().next());
                break;

            case ChannelsRecyclerFragment.MENU_EPG_ITEM_ID:
                showSchedule(positions.iterator().next());
                break;

            case ChannelsRecyclerFragment.MENU_CHANGE_ICON_ITEM_ID: {
                int position = positions.iterator().next();

                ChannelAdapter<?> adapter = getChannelsAdapter();
                Cursor cursor = adapter.getItem(position);
                if (cursor != null) {
                    host.changeChannelIcon(cursor.getString(adapter.nameIndex));
                }

                break;
            }

            case ChannelsRecyclerFragment.MENU_ADULT_ITEM_ID: {

                // Whether the edit lock timer has expired is passed to the pin check; the listener
                // carries the positions and toggles them once a pin is accepted.
                LockTimer lockTimer = LockTimer.getEditLockInstance(getContext());
                lockChecker
                        .checkPin(lockTimer, !lockTimer.isExpired(), new ToggleParentControlListener(positions), false);
                break;
            }

            case ChannelsRecyclerFragment.MENU_FAVORITE_ITEM_ID: {

                ChannelAdapter<?> adapter = getChannelsAdapter();
                Cursor channelsCursor = adapter.cursor;
                // The target state: true unless every selected row is already a favorite. Example:
                // rows 0 and 1 with only row 0 a favorite give true, and only row 1 is saved,
                // because row 0 already matches.
                boolean isFavorites = adapter.favoriteSelectionState(positions) != FillLevel.FULL;

                for (Integer position : positions) {
                    // Positions the cursor cannot move to are skipped.
                    if (channelsCursor.moveToPosition(position)) {
                        String url = channelsCursor.getString(adapter.urlIndex);
                        String name = channelsCursor.getString(adapter.nameIndex);
                        if (adapter.isFavorite(channelsCursor) != isFavorites) {
                            ChannelStore store = new ChannelStore(adapter.context);
                            // Each changed channel gets its own save task, posted to the store's
                            // background handler so the write runs off the UI thread.
                            ChannelStore.backgroundHandler.post(new SaveChannelTask(store, name, url, isFavorites));
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * initLoader alone would reuse an existing loader and keep its old query, so the loader is
     * destroyed first to force onCreateLoader with the new playlistId.
     */
    public final void loadPlaylist(long playlistId) {
        this.playlistId = playlistId;

        getLoaderManager().destroyLoader(LOADER_ID);
        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Stores the values under the keys onCreate reads back; it must run before the fragment is
     * added, as setArguments requires.
     */
    public void putArguments(long id, String category, boolean favorites) {

        Bundle args = new Bundle();
        args.putLong(EXTRA_PLAYLIST_ID, id);
        args.putString(EXTRA_CATEGORY, category);
        args.putBoolean(EXTRA_FAVORITES, favorites);

        setArguments(args);
    }

    /**
     * Static, so it holds no fragment reference and can be parceled with the pin dialog; the owner
     * handed back is cast to PlayerHost.
     */
    public static class ToggleParentControlListener implements PinCodeHelper.PinCodeDialogListener {

        public static final Parcelable.Creator<ToggleParentControlListener> CREATOR = new Parcelable.Creator<ToggleParentControlListener>() {
            @Override
            public ToggleParentControlListener createFromParcel(Parcel source) {
                return new ToggleParentControlListener(source);
            }

            @Override
            public ToggleParentControlListener[] newArray(int size) {
                return new ToggleParentControlListener[size];
            }
        };
        public final List<Integer> positions;


        public ToggleParentControlListener(List<Integer> positions) {
            this.positions = positions;
        }

        /**
         * Reads the positions in the same form writeToParcel writes them.
         */
        public ToggleParentControlListener(Parcel in) {
            positions = new ArrayList<>();
            in.readList(positions, null);
        }

        @Override
        public void onPinAccepted(Object owner, Context context) {

            PlayerHost host = (PlayerHost) owner;
            // Calls lock(false) on the edit lock timer before toggling the flags, then reports
            // onPlayStarted to the host.
            LockTimer.getEditLockInstance(context).lock(false);
            host.toggleParentalControl(positions);
            host.onPlayStarted();
        }

        @Override
        public void onPinDismissed(Object owner) {
            PlayerHost host = (PlayerHost) owner;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(positions);
        }
    }


    /**
     * A long press selects the row and starts the action mode; while it is active each touch flips
     * that row's selection, ending the mode once nothing is left selected and otherwise refreshing
     * its title and menu. A touch is consumed only inside the action mode.
     */
    public class ItemSelectionListener implements ChannelAdapter.ItemDragListener {

        @Override
        public boolean onItemTouch(Object holder, View v) {

            if (actionMode != null) {
                // switch selection
                v = ((ChannelViewHolder) holder).itemView;
                v.setSelected(!v.isSelected());

                List selected = ChannelsRecyclerFragment.getSelectedPositions(ChannelsRecyclerFragment.this);
                if (selected.isEmpty()) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }

                return true;
            }

            return false;
        }

        @Override
        public boolean onStartDrag(Object holder) {

            if (actionMode == null) {
                ((ChannelViewHolder) holder).itemView.setSelected(true);
                actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
            }

            return false;
        }
    }

    public class ActionModeCallback implements ActionMode.Callback {

        public RecyclerView.ViewHolder selectedHolder;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // setup reorder helper
            ChannelAdapter<?> adapter = ChannelsRecyclerFragment.this.getChannelsAdapter();
            // The reorder helper exists only while the adapter has it enabled; when present, its
            // listener gets this callback and the mode.
            ReorderHelper<?> reorderHelper = adapter.reorderHelper;
            if (reorderHelper != null) {
                reorderHelper.listener = new ChannelsDragListener(this, mode);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the selection count, and the menu is rebuilt on every invalidate
            // because item titles depend on what is selected.
            List<Integer> positions = ChannelsRecyclerFragment.getSelectedPositions(ChannelsRecyclerFragment.this);

            mode.setTitle(String.valueOf(positions.size()));
            menu.clear();

            ChannelsRecyclerFragment.this.addChannelMenuItems(menu, positions);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List positions = ChannelsRecyclerFragment.getSelectedPositions(ChannelsRecyclerFragment.this);
            // With nothing selected the click is ignored and the mode stays open.
            if (!positions.isEmpty()) {
                ChannelsRecyclerFragment.this.onChannelMenuItemSelected(item, positions);
                mode.finish();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            RecyclerView rv = ChannelsRecyclerFragment.this.recyclerView;
            ChannelAdapter<?> adapter = ChannelsRecyclerFragment.this.getChannelsAdapter();

            // Clears selection on every bound row except selectedHolder, then forgets it and
            // clears actionMode so the next long press starts a new mode.
            for (int pos = 0; pos < adapter.getItemCount(); pos++) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForItemId(adapter.getItemId(pos));
                if (holder != null && holder != selectedHolder) {
                    holder.itemView.setSelected(false);
                }
            }

            selectedHolder = null;

            ChannelsRecyclerFragment.this.actionMode = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity must implement PlayerHost. The lock checker receives the unwrapped
        // activity, and only then is host replaced by the decorator.
        host = (PlayerHost) requireActivity();

        lockChecker = new ParentalLockChecker(host, context);
        host = new ParentalControlChannelPlayDecorator(host);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Every fragment receives context item events, so a hidden fragment returns false and
        // leaves the event to others.
        if (!isShownToUser())
            return false;

        ImprovedRecyclerView.ItemContextMenuInfo menuInfo =
                (ImprovedRecyclerView.ItemContextMenuInfo) item.getMenuInfo();
        ChannelsRecyclerFragment.this.onChannelMenuItemSelected(item, Collections.singletonList(menuInfo.position));
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            playlistId = arguments.getLong(EXTRA_PLAYLIST_ID);
            category = arguments.getString(EXTRA_CATEGORY);
            favorites = arguments.getBoolean(EXTRA_FAVORITES);
        }

        // The sort mode is read from the favorites or the full-list key, according to the flag
        // just loaded.
        sortMode = getPreferences().getChannelsSortMode(favorites);

        setHasOptionsMenu(true);

        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without item info no row is known, so the menu stays empty.
        if (menuInfo != null) {
            ImprovedRecyclerView.ItemContextMenuInfo itemInfo =
                    (ImprovedRecyclerView.ItemContextMenuInfo) menuInfo;

            menu.add(0, MENU_OPEN_ITEM_ID, 0, StringIds.channel_option_play);

            addChannelMenuItems(menu, Collections.singletonList(itemInfo.position));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Number, name and url sorting are always offered; manual sorting only in the favorites
        // list, titled by date added in TV mode. The exclusive checkable group makes the items act
        // as radio buttons.
        SubMenu sort = menu.addSubMenu(0, ResourceIds.menu_sort, 1, StringIds.menu_sort);
        MenuItem item = sort.getItem();
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);

        sort.add(0, ResourceIds.menu_sort_by_number, 0, StringIds.menu_sort_by_number)
                .setChecked(sortMode.equals(AppPrefs.SortMode.Number));

        sort.add(0, ResourceIds.menu_sort_by_name, 0, StringIds.menu_sort_by_name)
                .setChecked(sortMode.equals(AppPrefs.SortMode.Name));

        sort.add(0, ResourceIds.menu_sort_by_url, 0, StringIds.menu_sort_by_url)
                .setChecked(sortMode.equals(AppPrefs.SortMode.Url));

        if (favorites) {
            int titleResId = isTvMode() ?
                    StringIds.menu_sort_by_date_added : StringIds.menu_sort_by_manual;

            sort.add(0, ResourceIds.menu_sort_by_manual, 0, titleResId)
                    .setChecked(sortMode.equals(AppPrefs.SortMode.Manual));
        }

        sort.setGroupCheckable(0, true, true);
    }

    /**
     * Switches the adapter's reorder helper and shows or dismisses the snackbar to match.
     */
    public final void setManualSortMode(boolean enable) {

        getChannelsAdapter().updateReorderHelper(enable);

        // The snackbar appears only for Manual sort with at least two rows while
        // isTvMode() is false. In every other case an existing snackbar is dismissed.
        boolean showSnackbar = enable && sortMode == AppPrefs.SortMode.Manual &&
                getChannelsAdapter().getItemCount() > 1 && !isTvMode();

        if (showSnackbar) {

            // Show snackbar
            if (snackbar == null) {
                // Requires the fragment's view, which the snackbar is attached to.
                View view = getView();

                Snackbar snackbar = Snackbar.make(
                        view, StringIds.manual_sort_message, Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(StringIds.button_done, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setManualSortMode(false);
                    }
                });

                snackbar.show();

                // Kept so repeated calls reuse it; its done button calls setManualSortMode(false),
                // which dismisses it and clears the field.
                this.snackbar = snackbar;
            }
        } else {
            if (this.snackbar != null) {
                this.snackbar.dismiss();
                this.snackbar = null;
            }
        }
    }

    public final boolean isTvMode() {
        // Read from preferences on each call, so it follows tv_mode changes at once.
        return AppPrefs.getInstance(requireContext()).isTvMode();
    }

    public final void reloadChannels() {
        // Unlike loadPlaylist this keeps playlistId and reruns the loader, rebuilding the query
        // from the current fields.
        getLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks);
    }
}
