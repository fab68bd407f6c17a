/*
 * Drives the channels screen through Robolectric using playlists written to temporary m3u files.
 * Each playlist is registered in PlaylistPrefs before the activity is built. The start and open
 * helpers wait with idleUntil until tabs or the empty state appear, and the other helpers count
 * the shown rows or find toolbar items by title. Tests set preferences such as autoplay, the PIN,
 * Back handling or the theme before opening the screen, then act on menus, dialogs or Back and
 * check the started intents, toasts, tabs and views.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import app.about.AboutDialogFragment;
import app.catchup.CatchupHelper;
import app.core.ChannelGridFragment;
import app.core.ChannelListFragment;
import app.core.ChannelTileFragment;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.util.AppPrefs;
import app.playlist.db.ChannelStore;
import app.playlist.db.PlaylistPrefs;
import app.playlist.db.SetParentalControlTask;
import app.util.StringUtils;
import e.a.a.a.a.dialogs.NoWifiDialogFragment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.bellevio.android.iptv.common.AbstractChannelsActivity;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.LicensesActivity;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * The main screen: its tabs, drawer and view modes, switching playlists, autoplay, the Wi-Fi
 * warning, Back, the theme and About.
 */
public class ChannelsScreenTest extends AppTest {

    /**
     * Returns only the activity; tests that must pause or resume the screen use start to keep the
     * controller.
     */
    static ChannelsActivity open(String url) throws Exception {
        return start(url).get();
    }

    static ActivityController<ChannelsActivity> start(String url) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PlaylistPrefs prefs = PlaylistPrefs.getInstance(app);
        // The playlist is saved both as a recent entry at position 1 and as the current URL, so
        // the screen loads it when created.
        prefs.saveRecentPlaylist(new Playlist(-1, url, "Test", StringUtils.EMPTY, CatchupHelper.DEFAULT_SETTINGS), 1);
        prefs.setPlaylistUrl(url);
        // setup takes the activity through create, start and resume.
        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
        ChannelsActivity activity = controller.get();
        // Until the playlist's tabs are shown, or the empty state says why not.
        idleUntil(() -> activity.pagerAdapter.getCount() != 0 || activity.emptyState.empty);
        return controller;
    }

    static String m3u(String text) throws Exception {
        // Each call makes a new temp file, so every call yields a distinct file: URI string.
        File file = File.createTempFile("playlist", ".m3u");
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.toURI().toString();
    }

    static int shownCount(AbstractChannelsActivity activity) {
        ChannelsRecyclerFragment shown = activity.getShownChannelsFragment();
        // -1 when there is no fragment or adapter yet, which keeps that case apart from an empty
        // list's 0.
        return shown == null || shown.getChannelsAdapter() == null ? -1 : shown.getChannelsAdapter().getItemCount();
    }

    /**
     * Two channels in two groups. The tests expect 4 tabs for it, with the groups at indexes 2
     * (News) and 3 (Kids).
     */
    static final String TWO = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://a/1\n"
            + "#EXTINF:-1 group-title=\"Kids\",Two\nhttp://a/2\n";

    @Test
    public void showsChannelsAndCategoryTabs() throws Exception {
        ChannelsActivity activity = open(m3u("#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://a/1\n"
                + "#EXTINF:-1 group-title=\"Kids\",Two\nhttp://a/2\n"));
        // Two tabs come before the groups, so News sits at index 2.
        assertEquals(4, activity.tabLayout.getTabCount());
        assertEquals("News", activity.tabLayout.getTabAt(2).getText().toString());
    }

    @Test
    public void drawerHeaderAndViewModes() throws Exception {
        String url = m3u(TWO);
        ChannelsActivity activity = open(url);
        assertEquals("Test", activity.nameView.getText().toString());
        // The header shows the URL given, since the playlist was saved with an empty description.
        assertEquals(url, activity.descriptionView.getText().toString());
        assertEquals("Test", activity.getSupportActionBar().getTitle().toString());
        // Waits for both rows before switching modes, so the list fragment has settled first.
        idleUntil(() -> shownCount(activity) == 2);
        assertTrue(activity.getShownChannelsFragment() instanceof ChannelListFragment);

        // Each selection moves to the next mode, list, then grid, then tiles, and both rows must
        // still be shown after each switch.
        activity.onOptionsItemSelected(menuItem(activity, "List"));
        idleUntil(() -> activity.getShownChannelsFragment() instanceof ChannelGridFragment && shownCount(activity) == 2);
        assertEquals(2, shownCount(activity));
        activity.onOptionsItemSelected(menuItem(activity, "Grid"));
        idleUntil(() -> activity.getShownChannelsFragment() instanceof ChannelTileFragment && shownCount(activity) == 2);
        assertEquals(2, shownCount(activity));
    }

    /**
     * Matches on the title text, where String.valueOf turns a null title into "null" instead of
     * throwing; returns null when no item matches.
     */
    static MenuItem menuItem(AbstractChannelsActivity activity, String title) {
        for (int i = 0; i < activity.toolbar.getMenu().size(); i++) {
            if (title.equals(String.valueOf(activity.toolbar.getMenu().getItem(i).getTitle()))) {
                return activity.toolbar.getMenu().getItem(i);
            }
        }
        return null;
    }

    @Test
    public void lastChosenTabIsShownOnTheNextStart() throws Exception {
        ChannelsActivity activity = open(m3u(TWO));
        idleUntil(() -> activity.tabLayout.getTabCount() == 4);
        // Index 3 is the Kids tab; false switches pages without the scroll animation.
        activity.viewPager.setCurrentItem(3, false);
        // Runs pending main-thread work so the choice is recorded before the second screen is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        // Built without open, so the second screen reads the same stored playlist and tab.
        ChannelsActivity again = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        idleUntil(() -> again.tabLayout.getTabCount() == 4 && again.viewPager.getCurrentItem() == 3);
        assertEquals("Kids", again.pagerAdapter.getPageTitle(again.viewPager.getCurrentItem()).toString());
    }

    @Test
    public void recentPlaylistFromDrawerBecomesCurrent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String other = m3u("#EXTM3U\n#EXTINF:-1 group-title=\"Sport\",Three\nhttp://b/3\n");
        // Saved at position 0, this playlist is the drawer item with id 1 while Test is current;
        // after switching, that item must show Test instead.
        PlaylistPrefs.getInstance(app).saveRecentPlaylist(
                new Playlist(-1, other, "Other", StringUtils.EMPTY, CatchupHelper.DEFAULT_SETTINGS), 0);
        ChannelsActivity activity = open(m3u(TWO));
        MenuItem recent = activity.navigationView.getMenu().findItem(1);
        assertEquals("Other", recent.getTitle().toString());

        activity.navigationView.getMenu().performIdentifierAction(1, 0);
        // Other has one group, Sport, so the screen shows three tabs.
        idleUntil(() -> activity.tabLayout.getTabCount() == 3 && "Other".equals(activity.nameView.getText().toString()));
        assertEquals("Sport", activity.tabLayout.getTabAt(2).getText().toString());
        assertEquals(other, PlaylistPrefs.getInstance(app).getPlaylistUrl());
        assertEquals("Test", activity.navigationView.getMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void loadErrorOffersChangeOfPlaylist() throws Exception {
        PlaylistPrefs.getInstance(RuntimeEnvironment.getApplication()).saveRecentPlaylist(
                new Playlist(-1, m3u(TWO), "Other", StringUtils.EMPTY, CatchupHelper.DEFAULT_SETTINGS), 0);
        // A path that can't be read makes the load fail, so open returns once the empty state is
        // shown.
        ChannelsActivity activity = open("file:///nonexistent/list.m3u");
        assertTrue(activity.emptyState.empty);
        assertTrue(activity.emptyState.retryButton.isShown());
        assertTrue(activity.emptyState.changeButton.isShown());
        activity.emptyState.changeButton.performClick();
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the window, so the screen can be drawn off-screen while the drawer
        // animates.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Three rounds of one second of looper time, each followed by a draw.
        for (int i = 0; i < 3; i++) {
            // The drawer slides open while it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.draw(canvas);
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(activity.navigationView.getMenu().findItem(1).isVisible());
    }

    @Test
    public void autoplayStartsTheLastChannel() throws Exception {
        String url = m3u(TWO);
        // The stored id is that of the playlist opened next, and channel number 2 points at Two,
        // whose URL the started intent must carry.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("autoplay_last_channel", true)
                .putLong("last_playlist_id", PlaylistLoadTest.store(url).id).putInt("last_channel_number", 2).commit();
        ChannelsActivity activity = open(url);
        // Peeks so the intent stays queued for getNextStartedActivity below.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://a/2", play.getData().toString());
    }

    @Test
    public void autoplayOfAnotherPlaylistStartsItsFirstChannelOnceAfterThePin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stored last playlist id is not this playlist's, which is the case the test name
        // describes.
        AppPrefs.getInstance(app).prefs.edit().putBoolean("autoplay_last_channel", true).putLong("last_playlist_id", 99)
                .putInt("last_channel_number", 2).putString("parental_control_pin_code", "1234").commit();
        // Locks One, the first channel, so autoplay can only go ahead after the PIN is entered.
        new SetParentalControlTask(new ChannelStore(app), true, "One").run();
        ChannelsActivity activity = open(m3u(TWO));
        // Entering the PIN lets autoplay start the first channel rather than number 2.
        ParentalControlTest.enterPin(ParentalControlTest.pinDialog(activity), "1234");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://a/1", play.getData().toString());

        // A manual refresh reloads the playlist, yet autoplay must not fire a second time, so no
        // further activity may be started.
        shadowOf(activity).clickMenuItem(ResourceIds.menu_refresh);
        idleUntil(() -> AbstractChannelsActivity.lastRefreshTime > 0);
        assertTrue(AbstractChannelsActivity.lastRefreshTime > 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noWifiWarningOffersWifiSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network and Wi-Fi off, the screen shows the warning when it opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ChannelsActivity activity = open(m3u(TWO));
        NoWifiDialogFragment warning = (NoWifiDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoWifiDialogFragment");
        assertTrue(warning.getDialog().isShowing());
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the click so the settings intent is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backTwiceExits() throws Exception {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("press_back_twice_to_exit", true).commit();
        ChannelsActivity activity = open(m3u(TWO));
        activity.onBackPressed();
        // The first Back only shows the hint toast and keeps the screen open.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(StringIds.press_back_twice_to_exit_message), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeChangeRestartsTheScreenInTheNewTheme() throws Exception {
        // Built without open, since no playlist is needed and the controller is kept so the test
        // can pause and resume.
        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
        assertTrue(isLight(controller.get()));
        // The theme is changed while the screen is paused, so resume finds a new value and
        // restarts the screen.
        controller.pause();
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs.edit()
                .putString("theme", controller.get().getString(StringIds.theme_value_dark)).commit();
        controller.resume();
        assertTrue(controller.get().isFinishing());
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        // The restart intent carries the internal launch flag, and building from it must give a
        // dark screen.
        assertTrue(restart.getBooleanExtra("ru.bellevio.android.iptv.internalLaunch", false));
        assertFalse(isLight(Robolectric.buildActivity(ChannelsActivity.class, restart).setup().get()));
    }

    static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to a nonzero value only for light themes.
        return value.data != 0;
    }

    @Test
    public void aboutOffersTheLicences() throws Exception {
        ChannelsActivity activity = open(m3u(TWO));
        activity.navigationView.getMenu().performIdentifierAction(ResourceIds.menu_about, 0);
        // Runs pending work so the dialog fragment is committed and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AboutDialogFragment about = (AboutDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AboutDialogFragment");
        ((AlertDialog) about.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button of the About dialog starts the licences screen.
        Intent licences = shadowOf(activity).getNextStartedActivity();
        LicensesActivity screen = Robolectric.buildActivity(LicensesActivity.class, licences).setup().get();
        // The licences screen loads the bundled asset page into its WebView.
        assertEquals("file:///android_asset/open_source_licenses.html",
                shadowOf((WebView) screen.findViewById(ResourceIds.web_view)).getLastLoadedUrl());
    }
}
