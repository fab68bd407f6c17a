/*
 * An abstract channel-list activity gets a search action in its app bar. Expanding the action
 * shows the fragment container and adds a ChannelsSearchFragment for the current source; typing
 * stores the query in that fragment and reloads it. Collapsing the action, or choosing any menu
 * item, removes the fragment again. The query survives recreation under the "search_text"
 * saved-state key, and onCreate uses that key to decide whether a restored fragment is kept. On a
 * fresh start, parental control is locked when a PIN exists, lock-on-exit is enabled and the
 * launch is not internal.
 */
package ru.bellevio.android.iptv.common;

import app.core.ChannelsSearchFragment;
import app.core.DrawableIds;
import app.core.MenuIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.chromecast.CastMiniBarController;
import e.a.a.a.a.parentalcontrol.LockTimer;
import app.core.util.AppPrefs;
import app.core.util.InternalLaunch;
import app.core.factory.Utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.cast.framework.CastButtonFactory;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public abstract class SearchableChannelsActivity extends AbstractChannelsActivity {
    /**
     * Non-null only while search is shown or has been restored. Null means no search fragment, and
     * the query listener, onSaveInstanceState and onCreateOptionsMenu all check for that.
     */
    public ChannelsRecyclerFragment searchFragment;
    /**
     * Its visibility marks whether search is showing: the expand listener acts only when it is
     * GONE, and removeSearchFragment acts only when it is VISIBLE.
     */
    public View searchContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchContainer = findViewById(ResourceIds.fragment_container);

        // After recreation the fragment manager may already have restored the search fragment, so
        // it is looked up here rather than created.
        searchFragment = (ChannelsRecyclerFragment) getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container);

        if (searchFragment != null) {
            // A saved "search_text" means search was open. The restored query is pushed into the
            // fragment, which reloads only if the text differs and the fragment is attached.
            if (savedInstanceState != null && savedInstanceState.containsKey("search_text")) {
                String searchText = savedInstanceState.getString("search_text");
                if (!Utils.equalsNullSafe(searchText, searchFragment.currentSearch)) {
                    searchFragment.currentSearch = searchText;
                    if (searchFragment.isAdded()) {
                        searchFragment.reloadChannels();
                    }
                }
            }
            else {
                // With no saved query a leftover fragment is dropped and the field cleared, so the
                // menu starts with search collapsed.
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(searchFragment)
                        .commit();
                searchFragment = null;
            }
        }

        // Runs only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            SharedPreferences prefs = AppPrefs.getInstance(this).prefs;

            // An unset lock-on-exit preference counts as true.
            if (prefs.getBoolean("parental_control_lock_on_exit", true) &&
                    !InternalLaunch.isInternalLaunch(this)) {
                if (LockTimer.getLongLockInstance(this).hasPinCode()) {
                    LockTimer.getLongLockInstance(this).lock(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMenuEnabled()) {
            final SearchView search = new SearchView(getSupportActionBar().getThemedContext());
            search.setQueryHint(getString(StringIds.search_channels_hint));
            search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    search.clearFocus();
                    // Returning false leaves the default submit handling to SearchView; clearing
                    // focus hides the keyboard.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // The field is read once into a local. With no search fragment, typing changes
                    // nothing.
                    ChannelsRecyclerFragment fragment = searchFragment;
                    if (fragment != null && !Utils.equalsNullSafe(s, fragment.currentSearch)) {
                        fragment.currentSearch = s;
                        if (fragment.isAdded()) {
                            fragment.reloadChannels();
                        }
                    }
                    return false;
                }
            });

            // With SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW the item expands into the SearchView and
            // collapses back to the icon. Both transitions go through actionExpandListener.
            MenuItem searchAction = menu.add(StringIds.menu_search).setIcon(DrawableIds.abc_ic_search_api_material);
            MenuItemCompat.setActionView(searchAction, search);
            MenuItemCompat.setOnActionExpandListener(searchAction, actionExpandListener);
            MenuItemCompat.setShowAsAction(searchAction, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            // When onCreate kept a restored fragment, the item is expanded and the saved query put
            // back without submitting, so the bar matches the visible results.
            if (searchFragment != null) {
                String filterString = searchFragment.currentSearch;
                MenuItemCompat.expandActionView(searchAction);
                search.setQuery(filterString, false);
            }
        }

        if (isMenuEnabled()) {
            CastMiniBarController controller = this.chromecastController;
            MenuInflater menuInflater = getMenuInflater();
            // The cast button is inflated and wired to the media route only when the controller
            // reports casting as enabled.
            if (controller.castEnabled) {
                menuInflater.inflate(MenuIds.chromecast_menu, menu);
                ChromecastService service = controller.chromecastService;
                Activity activity = controller.activity;
                int menuChromecast = ResourceIds.menu_chromecast;
                if (service == null) {
                    throw null;
                }
                CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, menuChromecast);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (searchFragment != null) {
            // The key is written only while a search fragment exists. onCreate treats its presence
            // as "search was open".
            outState.putString("search_text", searchFragment.currentSearch);
        }
    }

    public final MenuItemCompat.OnActionExpandListener actionExpandListener =
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // If the container is already visible nothing is added, but returning true
                    // still lets the item expand.
                    if (searchContainer != null && searchContainer.getVisibility() == View.GONE) {
                        setBottomVisible(false);
                        searchContainer.setVisibility(View.VISIBLE);
                        // A fragment restored in onCreate is reused; otherwise a new one is
                        // created for the current source id and added to the container.
                        if (searchFragment == null) {
                            long currentGroup = getCurrentSourceId();
                            searchFragment = new ChannelsSearchFragment();
                            searchFragment.putArguments(currentGroup, null, false);
                            getSupportFragmentManager().beginTransaction().add(ResourceIds.fragment_container, searchFragment).commit();
                        }
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    View actionView = MenuItemCompat.getActionView(menuItem);
                    // Clear the query before the search results are hidden
                    if (actionView instanceof SearchView) {
                        SearchView search = (SearchView) actionView;
                        if (!TextUtils.isEmpty(search.getQuery())) {
                            // Clearing through setQuery lets the query listener see the empty text
                            // before the results are removed.
                            search.setQuery(null, true);
                        }
                    }
                    hideSearch(SearchableChannelsActivity.this);
                    return true;
                }
            };

    public static void hideSearch(SearchableChannelsActivity activity) {
        activity.removeSearchFragment();
    }

    /**
     * Does nothing unless search is visible. It shows the bottom area again when the menu is
     * enabled. commitAllowingStateLoss avoids the exception a plain commit throws if state was
     * already saved.
     */
    public final void removeSearchFragment() {
        if (searchContainer != null) {
            if (searchContainer.getVisibility() == View.VISIBLE) {
                searchContainer.setVisibility(View.GONE);
                if (isMenuEnabled()) {
                    setBottomVisible(true);
                }
                getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
                searchFragment = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The cast session listener is detached before the base class tears down.
        searchContainer = null;
        chromecastController.chromecastService.removeListener(chromecastController.castSessionListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection closes search first, then falls through to the base handling.
        removeSearchFragment();
        return super.onOptionsItemSelected(item);
    }
}
