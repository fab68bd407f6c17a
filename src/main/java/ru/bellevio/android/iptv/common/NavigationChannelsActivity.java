/*
 * Adds a navigation drawer driven by the five most recently accessed playlists. A cursor loader
 * queries the playlists provider; when it finishes, row 0 becomes the current playlist shown in
 * the drawer header and action bar, rows 1 to 4 become items of a collapsible menu group whose
 * item ids are their cursor positions, and setPlaylist is called. Selecting one of those items
 * stores it as the current playlist and sets it. The drawer also opens settings and about, and
 * hosts a parental control switch bound to the global toggle through ParentalToggleManager.
 */
package ru.bellevio.android.iptv.common;

import app.core.DrawableIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.StyleIds;
import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.core.util.ThemeHelper;
import app.playlist.db.PlaylistPrefs;
import app.playlist.db.SaveRecentPlaylistThread;
import app.catchup.CatchupHelper;
import app.about.AboutDialogFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.navigation.NavigationView;

import e.a.a.a.a.parentalcontrol.LockTimer;
import app.util.StringUtils;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.parent.ParentalControlGlobalToggleManager;

import ua.net.ku.deltatv.SettingsActivity;

/**
 * Base for the activities that have a navigation view.
 */
public abstract class NavigationChannelsActivity extends SearchableChannelsActivity {

    public TextView nameView;
    public TextView descriptionView;
    public View spinnerContainer;
    public View spinner;

    /**
     * Whether the recent playlists group is shown; kept across loader reloads, which rebuild the
     * group.
     */
    public boolean spinnerExpanded = false;
    public NavigationView navigationView;
    public ParentalToggleManager parentalToggle;
    public DrawerLayout drawerLayout;

    public final PlaylistLoaderCallbacks loaderCallbacks = new PlaylistLoaderCallbacks();
    public final Handler handler = new Handler();

    public PlaylistCursorAdapter playlistAdapter;
    public final DrawerItemListener drawerItemListener = new DrawerItemListener();
    /**
     * Time in milliseconds of the back press that last showed the exit toast; it starts at 0, so
     * the first press always only shows the toast.
     */
    public long lastBackPressTime;

    /**
     * Created lazily and reused so a second press can cancel the same toast.
     */
    public Toast exitToast;

    /**
     * Maps the active theme name to the dark or light transparent status bar style; any other name
     * returns before setTheme, leaving the current theme in place.
     */
    @Override
    public void applyTheme() {
        String name = ThemeHelper.getActiveTheme(this);
        int theme;

        if (name.equals(getString(StringIds.theme_value_dark)))  {
            theme = StyleIds.Theme_IPTV_NoActionBar_TransparentStatusBar;
        } else if (name.equals(getString(StringIds.theme_value_light)))  {
            theme = StyleIds.Theme_IPTV_Light_NoActionBar_TransparentStatusBar;
        } else {
            return;
        }

        setTheme(theme);
    }

    /**
     * Back first closes an open drawer. With the double-press preference on, a press counts as the
     * second one only within 2000 ms of the recorded press: a press at t=10000 records the time
     * and shows the toast, a press at 11500 (10000+2000 is not below 11500) cancels the toast and
     * leaves, while a press at 12500 would be a new first press.
     */
    @Override
    @SuppressLint("ShowToast")
    public void onBackPressed() {
        DrawerLayout drawer = drawerLayout;
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (AppPrefs.getInstance(this).prefs.getBoolean("press_back_twice_to_exit", false)) {
            if (exitToast == null)
                exitToast = Toast.makeText(this, StringIds.press_back_twice_to_exit_message, Toast.LENGTH_SHORT);

            long time = System.currentTimeMillis();
            if (lastBackPressTime + 2000 < time) {
                lastBackPressTime = time;
                exitToast.show();
            } else {
                exitToast.cancel();
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * super.onCreate must run first, since the layout views, toolbar and emptyState used below are
     * not created in this class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DrawerLayout drawer = drawerLayout = findViewById(ResourceIds.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                StringIds.drawer_action_open, StringIds.drawer_action_close);
        drawer.addDrawerListener(toggle);
        // Brings the drawer icon in line with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = this.navigationView = findViewById(ResourceIds.navigation);

        navigationView.setNavigationItemSelectedListener(drawerItemListener);

        // Expandable spinner in navigation view header
        View header = navigationView.getHeaderView(0);
        View container = spinnerContainer = header.findViewById(ResourceIds.spinner_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips the expanded state.
                setSpinnerExpanded(!spinnerExpanded);

                // Posting defers requestFocus until the current click handling returns, so it runs
                // after the menu group visibility has changed.
                if (!spinnerContainer.isInTouchMode()) {
                    // Outside touch mode, return the focus to the spinner container
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spinnerContainer.requestFocus();
                        }
                    });
                }
            }
        });

        spinner = spinnerContainer.findViewById(ResourceIds.spinner);

        nameView = header.findViewById(ResourceIds.name);
        descriptionView = header.findViewById(ResourceIds.description);

        // Load the data.
        playlistAdapter = new PlaylistCursorAdapter(getSupportActionBar().getThemedContext());
        LoaderManager supportLoaderManager = getSupportLoaderManager();
        // Loader id 0 with no arguments; results arrive in loaderCallbacks.onLoadFinished.
        supportLoaderManager.initLoader(0, null, loaderCallbacks);

        // Parental control toggle
        View menuParent = navigationView.getMenu().findItem(ResourceIds.menu_parent_control).getActionView();
        SwitchCompat menuParentSwitch = menuParent.findViewById(ResourceIds.switchForActionBar);
        // The manager makes itself the switch's checked-change listener in its constructor.
        parentalToggle = new ParentalToggleManager(menuParentSwitch);

        // The empty state's Change button opens the drawer on the recent playlists.
        emptyState.changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpinnerExpanded(true);
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Unregisters the toggle manager from the default preferences and releases the playlist
     * cursor; swapping in null also resets the adapter's column indices to -1.
     */
    @Override
    public void onDestroy() {
        ParentalToggleManager toggleManager = parentalToggle;
        PreferenceManager.getDefaultSharedPreferences(toggleManager.context)
                .unregisterOnSharedPreferenceChangeListener(toggleManager);
        playlistAdapter.swapCursor(null);
        super.onDestroy();
    }

    /**
     * Shows or hides the recent playlists group and swaps the arrow background to match;
     * onLoadFinished calls it again because newly added menu items start visible.
     */
    public final void setSpinnerExpanded(boolean expanded) {
        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(ResourceIds.group_playlists, expanded);

        spinner.setBackgroundResource(expanded ? DrawableIds.spinner_open : DrawableIds.spinner_close);

        spinnerExpanded = expanded;
    }

    /**
     * Serves only as a cursor holder for position lookups: newView and bindView throw, so it
     * creates no views. Both column indices stay -1 while no cursor is set.
     */
    public static class PlaylistCursorAdapter extends CursorAdapter {
        public int playlistUrlColumn = -1;
        public int nameColumn = -1;

        public PlaylistCursorAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            Cursor cursor = super.swapCursor(newCursor);
            playlistUrlColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("playlist_url") : -1;
            nameColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("name") : -1;
            return cursor;
        }

        /**
         * getItem moves the cursor to the position, so the reads below come from that row: the row
         * id, URL, name, an empty description, and catch-up settings from the catchup_type,
         * catchup_template and catchup_days columns.
         */
        public Playlist getPlaylist(int position) {
            Cursor cursor = (Cursor) getItem(position);
            return new Playlist(getItemId(cursor.getPosition()),
                    cursor.getString(playlistUrlColumn),
                    cursor.getString(nameColumn), StringUtils.EMPTY,
                    CatchupHelper.readSettingsFromCursor(cursor, "catchup_type", "catchup_template", "catchup_days"));
        }

        /**
         * Static and takes the adapter explicitly; PlaylistPrefs builds the display name from the
         * row's URL and name.
         */
        public static String getPlaylistTitle(PlaylistCursorAdapter adapter, int position) {
            Cursor cursor = (Cursor)adapter.getItem(position);

            return PlaylistPrefs.getDisplayName(cursor.getString(adapter.playlistUrlColumn),
                                   cursor.getString(adapter.nameColumn));
        }
    }

    public class PlaylistLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            // Queries all columns, most recently accessed first; the LIMIT inside the sort order
            // caps the result at five rows.
            return new CursorLoader(NavigationChannelsActivity.this, Utils.providerUris.playlistsUri(),
                    null, null, null, "playlist_access_time DESC LIMIT 5");
        }

        @Override
        public void onLoadFinished(Loader loader, Cursor cursor) {
            // Swapped first so the column indices used below match this cursor.
            playlistAdapter.swapCursor(cursor);

            PlaylistCursorAdapter adapter = playlistAdapter;

            ActionBar supportActionBar = getSupportActionBar();

            CharSequence activityTitle = null;
            String title = null;

            if (adapter.getCount() > 0) {
                activityTitle = title = PlaylistCursorAdapter.getPlaylistTitle(adapter, 0);
            }

            // Falls back to the activity title when there are no playlists or the display name is
            // empty.
            supportActionBar.setTitle(StringUtils.isEmpty(title)
                    ? getTitle()
                    : activityTitle);

            String playlistDescription = "";
            String playlistName = "";

            if (adapter.getCount() > 0) {
                Cursor c = (Cursor)adapter.getItem(0);

                // The header's description line shows the playlist URL.
                playlistDescription = c.getString(adapter.playlistUrlColumn);
                playlistName = PlaylistCursorAdapter.getPlaylistTitle(adapter, 0);
            }

            nameView.setText(playlistName);
            descriptionView.setText(playlistDescription);

            Menu menu = navigationView.getMenu();
            // The group is rebuilt on every load so entries from the previous cursor disappear.
            menu.removeGroup(ResourceIds.group_playlists);

            // Starts at 1 because row 0 is the current playlist shown in the header; five rows
            // give items 1 to 4, each with its cursor position as item id. Sources that are not
            // URLs get the file icon, the rest the link icon.
            int count = Math.min(adapter.getCount(), 5);
            for (int i = 1; i < count; i++) {
                menu
                        .add(ResourceIds.group_playlists, i, Menu.NONE, PlaylistCursorAdapter.getPlaylistTitle(adapter, i))
                        .setIcon(Utils.isNonUrl(((Cursor)adapter.getItem(i)).getString(adapter.playlistUrlColumn))
                                ? DrawableIds.ic_file_white_36dp
                                : DrawableIds.ic_link_white_36dp);
            }

            // Reapplies the stored expanded state to the new items.
            setSpinnerExpanded(spinnerExpanded);

            if (playlistAdapter.getCount() > 0) {
                setPlaylist(playlistAdapter.getPlaylist(0));
            } else {
                // No recent playlists
                setPlaylist(null);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Drops the adapter's reference to the cursor the loader is releasing.
            playlistAdapter.swapCursor(null);
        }
    }

    /**
     * Item ids below the cursor count are taken as playlist positions, matching the ids 1 to 4
     * given in onLoadFinished; with five rows, id 3 selects row 3. Other ids are compared with the
     * fixed menu entries.
     */
    public class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id < playlistAdapter.getCount()) {
                Playlist playlist = playlistAdapter.getPlaylist(id);
                PlaylistPrefs playlistPrefs = PlaylistPrefs.getInstance(NavigationChannelsActivity.this);
                // Stores the URL as current, saves the playlist to the recent list on a separate
                // thread, then shows it.
                playlistPrefs.setPlaylistUrl(playlist.url);
                new SaveRecentPlaylistThread(playlistPrefs, "saveRecentPlaylist", playlist, -1).start();
                setPlaylist(playlist);
            } else if (id == ResourceIds.menu_settings) {
                startActivity(new Intent(NavigationChannelsActivity.this, SettingsActivity.class));
            } else if (id == ResourceIds.menu_parent_control) {
                // Flipping the switch fires onCheckedChanged, which runs the global toggle;
                // returning here leaves the drawer open.
                SwitchCompat parentSwitch = parentalToggle.switchCompat;
                parentSwitch.setChecked(!parentSwitch.isChecked());
                return true;
            } else if (id == ResourceIds.menu_about) {
                Utils.showDialog(getSupportFragmentManager(), new AboutDialogFragment());
            }

            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
    }

    /**
     * Connects the drawer switch to the global parental control toggle. With
     * attachToggleListener(false) the switch has no listener, so setChecked then does not start a
     * toggle.
     */
    public class ParentalToggleManager extends ParentalControlGlobalToggleManager
            implements CompoundButton.OnCheckedChangeListener {

        public final SwitchCompat switchCompat;

        /**
         * The listener is attached before refresh() runs.
         */
        public ParentalToggleManager(SwitchCompat switchCompat) {
            super(NavigationChannelsActivity.this, NavigationChannelsActivity.this);
            this.switchCompat = switchCompat;
            attachToggleListener(true);
            refresh();
        }

        @Override
        public void attachToggleListener(boolean attach) {
            this.switchCompat.setOnCheckedChangeListener(attach ? this : null);
        }

        @Override
        public void setToggleChecked(boolean checked) {
            this.switchCompat.setChecked(checked);
        }

        /**
         * Requests the global toggle to the switch's new state, with the long lock timer and a
         * GlobalToggleListener for that state.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggle(LockTimer.getLongLockInstance(context), isChecked, new GlobalToggleListener(isChecked), false);
        }
    }
}
