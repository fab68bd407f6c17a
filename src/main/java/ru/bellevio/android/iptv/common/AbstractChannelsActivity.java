package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chromecast.CastMiniBarController;
import app.core.ChannelGridFragment;
import app.core.ProgramManager;
import app.core.ChannelListFragment;
import app.core.ChannelTileFragment;
import app.core.PlayerHost;
import app.core.StringIds;
import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.core.util.WifiHolder;
import app.playlist.db.ChannelStore;
import app.playlist.db.UpdateChannelLogoTask;
import app.playlist.loader.PlaylistLoader;
import app.tvg.query.SelectionBuilder;
import e.a.a.a.a.channels.ChannelFilter;
import e.a.a.a.a.dialogs.DialogHelper;

import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * Base of the channels screen. It loads the current playlist into the channel table and shows its
 * channels in tabs (all channels, favorites and one tab per category) as a list, grid or tiles.
 * It is the PlayerHost of the channel lists.
 */
public abstract class AbstractChannelsActivity extends PagerActivity implements PlayerHost {

    public static final String TAG = AbstractChannelsActivity.class.getSimpleName();

    private static final int PLAYLIST_LOADER_ID = 2;
    private static final int CATEGORIES_LOADER_ID = 3;

    private static final int MENU_VIEW_MODE_ITEM_ID = 100;
    private static final int REQUEST_CHANGE_ICON = 1;

    /**
     * When the playlist was last loaded. -1 while a refresh asked for from the menu runs; it is
     * then not checked again until that load ends.
     */
    public static long lastRefreshTime;

    public Playlist playlist;
    public CastMiniBarController chromecastController;
    public WifiHolder wifiHolder;
    public final DialogHelper dialogHelper = new DialogHelper(getSupportFragmentManager());
    public ChannelsPagerAdapter pagerAdapter;

    /**
     * The channel whose new icon is being picked.
     */
    public String iconChannelName;

    public final PlaylistLoaderCallbacks playlistCallbacks = new PlaylistLoaderCallbacks();
    public final CategoriesLoaderCallbacks categoriesCallbacks = new CategoriesLoaderCallbacks();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiHolder = new WifiHolder(this);
        chromecastController = new CastMiniBarController(this, savedInstanceState);

        pagerAdapter = new ChannelsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                saveLastCategory(pagerAdapter.filters.get(position));
            }
        });

        emptyState.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPlaylist(true);
            }
        });

        if (savedInstanceState != null) {
            iconChannelName = savedInstanceState.getString("icon_channel_name");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dialogs asked for while paused are shown now.
        dialogHelper.shown = true;
        Runnable pendingShow = dialogHelper.pendingShow;
        if (pendingShow != null) {
            dialogHelper.pendingShow = null;
            pendingShow.run();
        }

        // The loader itself decides from the stored update time whether to download again.
        if (playlist != null && lastRefreshTime >= 0 && System.currentTimeMillis()
                > lastRefreshTime + AppPrefs.getInstance(this).getPlaylistUpdatePeriod()) {
            refreshPlaylist(false);
        }
    }

    @Override
    public void onPause() {
        dialogHelper.shown = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("miniBarVisibility",
                chromecastController.miniBarContainer.getVisibility() == View.VISIBLE);
        outState.putString("icon_channel_name", iconChannelName);
    }

    /**
     * Makes the playlist current and loads it. The playlists cursor is delivered again whenever
     * the playlists table changes, so an unchanged playlist is not loaded again.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null && playlist.equals(this.playlist)) {
            return;
        }

        this.playlist = playlist;
        // The player builds catch-up from the current playlist's settings.
        ProgramManager.getInstance().playlist = playlist;
        supportInvalidateOptionsMenu();

        if (playlist == null) {
            getSupportLoaderManager().destroyLoader(PLAYLIST_LOADER_ID);
            setProgressVisible(false);
            emptyState.showEmptyState();
            emptyState.showMessage("", false, false);
        } else {
            refreshPlaylist(false);
        }
    }

    /**
     * Loads the current playlist; with forceReload it is downloaded even while the stored channels
     * are fresh.
     */
    public void refreshPlaylist(boolean forceReload) {
        if (playlist == null) {
            return;
        }

        emptyState.setEmptyVisible(false);
        setProgressVisible(true);

        Bundle args = new Bundle();
        args.putBoolean("forceReload", forceReload);
        getSupportLoaderManager().restartLoader(PLAYLIST_LOADER_ID, args, playlistCallbacks);
    }

    /**
     * The channels are in the table: the tabs are built from its categories.
     */
    public void onPlaylistLoaded(PlaylistLoader.CacheStatus cacheStatus) {
        lastRefreshTime = System.currentTimeMillis();
        setProgressVisible(false);

        // The stored channels are shown, but the download failed.
        if (cacheStatus.showError) {
            Toast.makeText(this, StringIds.failed_to_load_channels, Toast.LENGTH_LONG).show();
        }

        getSupportLoaderManager().restartLoader(CATEGORIES_LOADER_ID, null, categoriesCallbacks);
    }

    /**
     * The playlist could not be loaded and there are no stored channels.
     */
    public void showError(String message) {
        setProgressVisible(false);
        emptyState.showEmptyState();
        emptyState.showMessage(message, true, true);
    }

    /**
     * The search and cast menu items are offered only while the channels are shown.
     */
    public boolean isMenuEnabled() {
        return canShowPager();
    }

    /**
     * Hides the channel pages and their tabs while the search results cover them.
     */
    public void setBottomVisible(boolean visible) {
        setPagerVisible(visible);
    }

    public AppPrefs.ViewMode getViewMode() {
        int mode = AppPrefs.getInstance(this).prefs.getInt("view_mode", 0);
        AppPrefs.ViewMode[] modes = AppPrefs.ViewMode.values();
        return modes[mode >= 0 && mode < modes.length ? mode : 0];
    }

    public void saveLastCategory(ChannelFilter filter) {
        try {
            JSONObject object = new JSONObject();
            object.put("kind", filter.kind.name());
            object.put("name", filter.name);
            AppPrefs.getInstance(this).prefs.edit().putString("last_category", object.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Error writing json", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMenuEnabled()) {
            // The icon shows the current view mode; the item switches to the next one.
            AppPrefs.ViewMode viewMode = getViewMode();
            menu.add(0, MENU_VIEW_MODE_ITEM_ID, 0, viewMode.name())
                    .setIcon(viewMode.iconRes)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_VIEW_MODE_ITEM_ID) {
            int next = (getViewMode().ordinal() + 1) % AppPrefs.ViewMode.values().length;
            AppPrefs.getInstance(this).prefs.edit().putInt("view_mode", next).apply();
            // Every page is created again in the new view mode.
            pagerAdapter.notifyDataSetChanged();
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CHANGE_ICON && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null && iconChannelName != null) {
            Uri logoUri = data.getData();
            try {
                // Keeps the picture readable after a restart.
                getContentResolver().takePersistableUriPermission(logoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(TAG, "No persistable permission for " + logoUri, e);
            }
            ChannelStore store = new ChannelStore(this);
            ChannelStore.backgroundHandler.post(new UpdateChannelLogoTask(store, logoUri, iconChannelName));
            iconChannelName = null;
        }
    }

    /**
     * The channel list that the user sees: the search results while they cover the pages.
     */
    public ChannelsRecyclerFragment getShownChannelsFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelsRecyclerFragment
                    && ((ChannelsRecyclerFragment) fragment).isShownToUser()) {
                return (ChannelsRecyclerFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public DialogHelper getDialogHelper() {
        return dialogHelper;
    }

    /**
     * Locks or unlocks the channels at these positions of the shown list.
     */
    @Override
    public void toggleParentalControl(List<Integer> positions) {
        ChannelsRecyclerFragment fragment = getShownChannelsFragment();
        if (fragment != null) {
            fragment.getChannelsAdapter().toggleParentalControl(positions);
        }
    }

    /**
     * Lets the user pick a picture as the icon of the channel with this name.
     */
    @Override
    public void changeChannelIcon(String channelName) {
        iconChannelName = channelName;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_CHANGE_ICON);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, StringIds.cannot_open_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws the channel lists, for example after the parental lock changed.
     */
    @Override
    public void onPlayStarted() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelsRecyclerFragment && fragment.isAdded()) {
                ((ChannelsRecyclerFragment) fragment).refreshChannels();
            }
        }
    }

    /**
     * Channel icons can be changed on this screen.
     */
    @Override
    public boolean canChangeChannelIcon() {
        return true;
    }

    /**
     * In TV mode the channel lists have a context menu; otherwise a long press selects channels.
     */
    @Override
    public boolean hasChannelContextMenu() {
        return AppPrefs.getInstance(this).isTvMode();
    }

    @Override
    public long getCurrentSourceId() {
        return playlist != null ? playlist.id : -1;
    }

    @Override
    public void onLogoLoaded(String logoUrl) {
        // This screen shows no logo of its own.
    }

    public class PlaylistLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            PlaylistLoader loader = new PlaylistLoader(AbstractChannelsActivity.this, new PlaylistLoadListener(), playlist);
            loader.forceReload = args != null && args.getBoolean("forceReload");
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            // The loader hands its result to its PlaylistListener instead.
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    }

    public class PlaylistLoadListener implements PlaylistLoader.PlaylistListener {
        @Override
        public void onLoaded(PlaylistLoader.CacheStatus result) {
            // A load started by an activity destroyed since then may still report.
            if (!isDestroyed()) {
                onPlaylistLoaded(result);
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (!isDestroyed()) {
                showError(errorMessage);
            }
        }
    }

    /**
     * Reads the categories of the current playlist, in channel order.
     */
    public class CategoriesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * The playlist whose categories the loader reads.
         */
        public long playlistId;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            playlistId = getCurrentSourceId();
            SelectionBuilder builder = new SelectionBuilder();
            Utils.addPlaylistIdFilter(builder, playlistId);
            builder.addCondition("category IS NOT NULL");
            return new CursorLoader(AbstractChannelsActivity.this, Utils.providerUris.channelsUri(),
                    new String[]{"category"}, builder.getSelection(), builder.getArgs(), "channels.number");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            List<ChannelFilter> filters = new ArrayList<>();
            filters.add(ChannelFilter.createAll(AbstractChannelsActivity.this));
            filters.add(ChannelFilter.createFavorites(AbstractChannelsActivity.this));
            List<String> categories = new ArrayList<>();
            for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
                String category = cursor.getString(0);
                if (!TextUtils.isEmpty(category) && !categories.contains(category)) {
                    categories.add(category);
                    filters.add(new ChannelFilter(ChannelFilter.Kind.CATEGORY, category));
                }
            }
            pagerAdapter.setFilters(playlistId, filters);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * One page per channel filter, in the current view mode.
     */
    public class ChannelsPagerAdapter extends FragmentStatePagerAdapter {
        public List<ChannelFilter> filters = new ArrayList<>();
        public long playlistId = -1;

        public ChannelsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Builds the pages again only when the playlist or its tabs changed, then shows the last
         * chosen tab.
         */
        public void setFilters(long playlistId, List<ChannelFilter> filters) {
            if (playlistId == this.playlistId && names(filters).equals(names(this.filters))) {
                return;
            }
            // Read first: rebuilding the pages selects the first one, which is saved as the last.
            ChannelFilter last = AppPrefs.getInstance(AbstractChannelsActivity.this).getLastCategory();
            this.playlistId = playlistId;
            this.filters = filters;
            notifyDataSetChanged();

            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).kind == last.kind && filters.get(i).name.equals(last.name)) {
                    viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }

        private List<String> names(List<ChannelFilter> filters) {
            List<String> names = new ArrayList<>();
            for (ChannelFilter filter : filters) {
                names.add(filter.kind + ":" + filter.name);
            }
            return names;
        }

        @Override
        public Fragment getItem(int position) {
            ChannelFilter filter = filters.get(position);
            ChannelsRecyclerFragment fragment;
            switch (getViewMode()) {
                case Grid:
                    fragment = new ChannelGridFragment();
                    break;
                case Tile:
                    fragment = new ChannelTileFragment();
                    break;
                default:
                    fragment = new ChannelListFragment();
                    break;
            }
            fragment.putArguments(playlistId,
                    filter.kind == ChannelFilter.Kind.CATEGORY ? filter.name : null,
                    filter.kind == ChannelFilter.Kind.FAVORITES);
            return fragment;
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return filters.get(position).name;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every change of playlist, tabs or view mode.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
