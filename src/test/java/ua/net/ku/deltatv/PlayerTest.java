/*
 * Robolectric tests of the video player and playback service, run against a local JDK HTTP server
 * that records the path and query of each request. Before each test the server starts on a free
 * port; the down, archive and empty flags change its answers during a test. Most tests open the
 * channel screen on a playlist that points at the server, tap a row to get the player intent, and
 * start VideoActivity through the static controller. They then drive the main looper with until(),
 * which also creates the player's surfaces. After each test the service is released, and its
 * background looper is drained before the server stops.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import app.core.playback.PlaybackServiceHolder;
import app.core.playback.state.ScheduleFragment;
import app.core.ResourceIds;
import app.playback.model.PlayCommand;
import e.a.a.a.a.dialogs.ProxyDialogFragment;
import e.a.a.a.a.l0.state.PlayerState;
import e.a.a.a.a.parentalcontrol.PinCodeDialogFragment;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * The internal player, as the channel list starts it, on streams served on this machine.
 */
public class PlayerTest extends AppTest {

    /**
     * Created afresh before each test and stopped after it.
     */
    HttpServer server;
    String base;
    /** Paths the server was asked for, in order. */
    final List<String> requests = new ArrayList<>();
    /** Their queries. */
    final List<String> queries = new ArrayList<>();
    /** Set, the server answers 404 to everything. */
    volatile boolean down;
    /** Set, the server has recordings (utc= queries); else it answers them 404. */
    volatile boolean archive;
    /** Set, the server answers with no data. */
    volatile boolean empty;

    @Before
    public void serve() throws Exception {
        // Port 0 makes the system choose a free port, so parallel or repeated runs do not collide;
        // the real port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path and query are appended under one lock, so the two lists stay index-aligned even
            // when several handler threads record at once.
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
                // A URL without a query records the string "null", so the utc= checks below never
                // meet a null.
                queries.add(String.valueOf(exchange.getRequestURI().getQuery()));
            }
            // /live/* streams until the client goes, /short/* ends after a few chunks.
            int chunks = empty ? 0 : exchange.getRequestURI().getPath().startsWith("/short") ? 2 : 3000;
            // && binds tighter than ||. Everything fails while down is set, and catchup requests
            // (with utc=) fail only while archive is unset.
            if (down || !archive && String.valueOf(exchange.getRequestURI().getQuery()).contains("utc=")) {
                // A length of -1 sends the status with no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A length of 0 makes the JDK server send a chunked body of open length, as a live
            // stream needs.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // The pause paces the stream, so a live channel keeps its connection open and
                    // a short one ends soon but not at once.
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
            }
        });
        // Several clients (the player, a cast device) may stream at once.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        // Handlers run on a cached pool, so the player and a second client, such as a proxy
        // request, can each hold a stream open at once.
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends playback as leaving the player does, and lets the player thread finish its work. */
    @After
    public void stop() throws Exception {
        // A test that never started the service has nothing to release.
        PlaybackService service = service();
        if (service != null) {
            // Marks the service released and clears its session, then stops the player, before
            // tearing down the server the player is reading.
            service.released = true;
            service.setCurrentSession(null);
            service.player.stopWith(null);
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // The latch is counted down by a task posted behind the stop work on the service's
            // background looper. That looper runs its queue in order, so the wait ends only after
            // earlier work has run, or after 5 s.
            new android.os.Handler(PlaybackService.backgroundLooper()).post(done::countDown);
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        // The controller is static and read by until(); clearing it keeps the next test from
        // creating surfaces on this test's activity.
        controller = null;
        // Stops at once without waiting for open exchanges; shutting the pool down then interrupts
        // the handlers still streaming.
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * Three channels, One, Two and Three, at /live/1 to /live/3 on the local server.
     */
    String list() {
        return "#EXTM3U\n#EXTINF:-1,One\n" + base + "/live/1\n#EXTINF:-1,Two\n" + base + "/live/2\n"
                + "#EXTINF:-1,Three\n" + base + "/live/3\n";
    }

    /**
     * Runs the main looper on the clock until done (the stand-in's ticks are delayed posts); the
     * surfaces the player adds meanwhile are created.
     */
    static void until(BooleanSupplier done) throws Exception {
        // Runs at most 1000 rounds. Each advances the main looper clock by 20 ms and sleeps 10 ms
        // of real time, so server and player threads move on while posted delays come due. That
        // caps a wait at about 20 s of looper time, after which the caller's assertion reports the
        // failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Surfaces are checked each round because the activity may replace its SurfaceView,
            // for example when it comes back from the background.
            if (controller != null) {
                surface(controller.get());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Null until the service has bound, so callers wait with idleUntil before using it.
     */
    static PlaybackService service() {
        return PlaybackServiceHolder.getService();
    }

    /** The title of the service's last foreground notification, or null while it has none. */
    static String notificationTitle() {
        // Reads the title extra of the last notification passed to startForeground.
        android.app.Notification notification = shadowOf(service()).getLastForegroundNotification();
        return notification == null ? null
                : String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    /**
     * The session's request title names the channel being played; null means no session.
     */
    static String playing() {
        PlayCommand command = service().currentSession();
        return command == null ? null : command.request.title;
    }

    /** Opens the channel screen on the list and taps the row; returns the intent it started. */
    static Intent tap(ChannelsActivity channels, int row) throws Exception {
        // Uses whichever channel page is shown, so a test that switched tabs taps rows of that
        // tab.
        ChannelsRecyclerFragment page = channels.getShownChannelsFragment();
        until(() -> page.recyclerView.findViewHolderForAdapterPosition(row) != null);
        page.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started nothing, as with a locked row or a udp row that first
        // asks for the proxy.
        return shadowOf(channels).getNextStartedActivity();
    }

    /**
     * Static so that until() can create surfaces for the current player; stop() clears it after
     * each test.
     */
    static org.robolectric.android.controller.ActivityController<VideoActivity> controller;

    /** Starts the player with the intent and waits until the channel shows. */
    static VideoActivity start(Intent intent, String title) throws Exception {
        // setup() takes the activity through create, start and resume, like a real launch.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity player = controller.get();
        awaitShowing(player, title);
        return player;
    }

    static void awaitShowing(VideoActivity player, String title) throws Exception {
        // Waits for both conditions: the title alone may match while the player is still opening
        // the stream, and Showing alone may still belong to the previous channel.
        until(() -> title.equals(playing()) && service().player.eventPublisher.getCurrentState() == PlayerState.Showing);
    }

    /**
     * The platform creates the player's video surface once it is in the window, and tells its
     * callbacks in the order they were added (Robolectric's holder keeps them unordered; the
     * activity adds its own first).
     */
    static void surface(VideoActivity player) {
        // Null before the activity has made its surface view; the next round of until() tries
        // again.
        SurfaceView view = player.videoSurface;
        // The tag marks a view that has already had surfaceCreated, so each SurfaceView is created
        // exactly once. A replacement view has no tag and is created in turn.
        if (view != null && view.getTag() == null) {
            view.setTag(true);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            List<SurfaceHolder.Callback> callbacks = new ArrayList<>(holder.getCallbacks());
            // Negating instanceof makes SurfaceReadyCallback compare as false and sort first.
            // List.sort is stable, so the other callbacks keep their order after it.
            callbacks.sort((a, b) -> Boolean.compare(!(a instanceof VideoActivity.SurfaceReadyCallback),
                    !(b instanceof VideoActivity.SurfaceReadyCallback)));
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /**
     * Sends down then up, as a remote does, and idles so the handling of the key runs before the
     * caller checks.
     */
    static void key(VideoActivity player, int keyCode) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowTapStartsPlayerWithTheChannelAndLockedRowAsksPin() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(list()));
        ChannelsRecyclerFragment page = channels.getShownChannelsFragment();
        // Locks Beta's position, row 1, directly through the adapter instead of the selection
        // menu.
        page.getChannelsAdapter().toggleParentalControl(List.of(1));
        until(() -> page.getChannelsAdapter().isLocked(page.getChannelsAdapter().getItem(1)));

        // The locked row starts no player and opens the PIN dialog instead.
        assertNull(tap(channels, 1));
        assertTrue(channels.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PinCodeDialogFragment));

        // An unlocked row starts VideoActivity with the stream as data and the channel name as the
        // title extra.
        Intent intent = tap(channels, 0);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base + "/live/1", intent.getDataString());
        assertEquals("One", intent.getStringExtra("title"));
    }

    @Test
    public void playerPlaysTheTappedChannelAndShowsIt() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(list()));
        VideoActivity player = start(tap(channels, 0), "One");

        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());
        // The controls show the playing channel's name.
        assertTrue(player.mediaController._controllerView.titleView.getText().toString().contains("One"));
        // The player fetched the stream from the local server.
        assertTrue(requests.contains("/live/1"));
    }

    /**
     * Also waits until the player's channel overlay holds all three channels with the first one
     * selected. Tests that use the overlay or switch channels depend on this.
     */
    VideoActivity playFirst() throws Exception {
        VideoActivity player = start(tap(ChannelsScreenTest.open(ChannelsScreenTest.m3u(list())), 0), "One");
        until(() -> player.mediaController.getChannelsAdapter().getItemCount() == 3
                && player.mediaController.getChannelsAdapter().selectedPosition == 0);
        return player;
    }

    @Test
    public void remoteKeysPauseResumeAndSwitchChannels() throws Exception {
        VideoActivity player = playFirst();

        // Pause and play keys move the player between Paused and Showing on the same channel.
        key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Paused);
        assertEquals(PlayerState.Paused, service().player.eventPublisher.getCurrentState());
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        awaitShowing(player, "One");
        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());

        // Next moves from One to Two.
        key(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        awaitShowing(player, "Two");
        assertEquals("Two", playing());

        // Digit 3 picks the third channel by number.
        key(player, KeyEvent.KEYCODE_3);
        awaitShowing(player, "Three");
        assertEquals("Three", playing());

        // Last-channel returns to the one played before Three, which is Two.
        key(player, KeyEvent.KEYCODE_LAST_CHANNEL);
        awaitShowing(player, "Two");
        assertEquals("Two", playing());
    }

    @Test
    public void channelListOverlayShowsTheTabsChannelsAndPlaysTheChosenRow() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"News\",One\n" + base + "/live/1\n"
                + "#EXTINF:-1 group-title=\"Kids\",Two\n" + base + "/live/2\n"
                + "#EXTINF:-1 group-title=\"News\",Three\n" + base + "/live/3\n"));
        // The filter setting and overlay autohide are stored before the player starts, so the
        // player reads them. apply() writes the in-memory values at once.
        app.core.util.AppPrefs.getInstance(channels).prefs.edit().putString("channel_list_content", "channel_list_content_filter")
                .putBoolean("autohide_channels_list", true).apply();
        // Page 2 is the tab whose list holds two channels, One and Three, which share the News
        // group; the check below confirms the count.
        channels.viewPager.setCurrentItem(2, false);
        idleUntil(() -> channels.getShownChannelsFragment().getChannelsAdapter().getItemCount() == 2);
        // Row 1 of that tab is Three.
        VideoActivity player = start(tap(channels, 1), "Three");
        // With autohide on, the channel overlay starts hidden.
        assertTrue(player.mediaController._channelsFragment.isHidden());

        player.mediaController._controllerView.channelsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.mediaController._channelsFragment.isHidden());
        RecyclerView rows = player.mediaController._channelsFragment.channelsFragment.recyclerView;
        until(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // The overlay lists the same filtered tab, not the whole playlist.
        assertEquals(2, player.mediaController.getChannelsAdapter().getItemCount());

        // Choosing row 0 plays One, selects it in the overlay and, with autohide, hides the
        // overlay again.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        awaitShowing(player, "One");
        assertEquals(0, player.mediaController.getChannelsAdapter().selectedPosition);
        until(() -> player.mediaController._channelsFragment.isHidden());
        assertTrue(player.mediaController._channelsFragment.isHidden());
    }

    @Test
    public void moreButtonOpensGuideAndBackClosesIt() throws Exception {
        VideoActivity player = playFirst();
        // Opening the overlay binds its rows so that row 1's more button can be clicked.
        player.mediaController._controllerView.channelsButton.performClick();
        RecyclerView rows = player.mediaController._channelsFragment.channelsFragment.recyclerView;
        until(() -> rows.findViewHolderForAdapterPosition(1) != null);

        ((app.channel.list.ChannelListAdapter.ChannelListViewHolder) rows.findViewHolderForAdapterPosition(1))
                .moreButton.performClick();
        // The more button opens the program guide as a child fragment tagged tvg.
        until(() -> player.mediaController.getChildFragmentManager().findFragmentByTag("tvg") != null);
        Fragment guide = player.mediaController.getChildFragmentManager().findFragmentByTag("tvg");
        assertTrue(guide instanceof ScheduleFragment);
        // The guide is for the row's channel, Two, while One keeps playing.
        assertEquals("Two", player.viewModel.guideState.getValue().title);

        // Back closes only the guide: its scheduler is shut down and the player stays on One.
        key(player, KeyEvent.KEYCODE_BACK);
        until(() -> player.mediaController.getChildFragmentManager().findFragmentByTag("tvg") == null);
        assertNull(player.mediaController.getChildFragmentManager().findFragmentByTag("tvg"));
        assertTrue(((ScheduleFragment) guide).scheduler.isShutdown());
        assertEquals("One", playing());
    }

    /** The channel's row as the provider returns it: these columns of the channel with this url. */
    static String row(String url, String... columns) {
        // Queries the channel provider for the channel with this URL and returns the first row.
        // Several columns come back joined by |, so aspect ratio and scale read as "0|150".
        return rows(app.core.factory.Utils.providerUris.channelsUri(), columns, "channels.url=?", null, url).get(0);
    }

    @Test
    public void aspectRatioButtonCyclesAndSettingsDialogScales() throws Exception {
        VideoActivity player = playFirst();
        // The default decoder here is the VLC player, whose output holds the aspect mode and scale
        // being checked.
        app.player.vlc.VlcPlayer vlc = (app.player.vlc.VlcPlayer) service().player;
        android.view.View button = player.mediaController._controllerView.aspectRatioButton;

        // The first press moves from best fit to 16:9, which is stored for the channel as 1.
        button.performClick();
        assertEquals(app.playback.model.VideoOptions.AspectRatio.SURFACE_16_9, vlc.vlcOutput.aspectMode);
        until(() -> "1".equals(row(base + "/live/1", "aspect_ratio")));
        assertEquals("1", row(base + "/live/1", "aspect_ratio"));
        // Three more presses lead back to best fit.
        button.performClick();
        button.performClick();
        button.performClick();
        assertEquals(app.playback.model.VideoOptions.AspectRatio.BEST_FIT, vlc.vlcOutput.aspectMode);

        // Opens the settings dialog from the controls' menu, as selecting that item would.
        player.onOptionsItemSelected(player.mediaController._controllerView.menu.findItem(app.core.ResourceIds.menu_settings));
        shadowOf(Looper.getMainLooper()).idle();
        app.player.dialogs.VideoSettingsDialog dialog = (app.player.dialogs.VideoSettingsDialog) player
                .getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.player.dialogs.VideoSettingsDialog).findFirst().get();
        // Moving the scale bar to 100 as a user would sets the output scale to 1.5. It is stored
        // as 150, next to aspect ratio 0 for best fit.
        dialog.scaleListener.onProgressChanged(dialog.scaleSeek, 100, true);
        assertEquals(1.5f, vlc.vlcOutput.scale, 0.001);
        until(() -> "0|150".equals(row(base + "/live/1", "aspect_ratio", "scale")));
        assertEquals("0|150", row(base + "/live/1", "aspect_ratio", "scale"));
    }

    @Test
    public void playerMenuSwitchesDecoderAndMarksFavourite() throws Exception {
        VideoActivity player = playFirst();
        android.view.Menu menu = player.mediaController._controllerView.menu;

        // Choosing software decoding stores codec 3 for the channel and reopens the stream on that
        // decoder.
        player.onOptionsItemSelected(menu.findItem(app.core.ResourceIds.menu_codec_software));
        until(() -> "3".equals(row(base + "/live/1", "codec")));
        assertEquals("3", row(base + "/live/1", "codec"));
        until(() -> service().player.getVideoOutput() == app.playback.model.VideoOptions.Codec.SOFTWARE);
        awaitShowing(player, "One");
        assertEquals(app.playback.model.VideoOptions.Codec.SOFTWARE, service().player.getVideoOutput());

        // Marking as favourite stores 1 in the channel's row; the menu item turns checked once the
        // change comes back.
        player.onOptionsItemSelected(menu.findItem(app.core.ResourceIds.menu_favorite));
        until(() -> "1".equals(row(base + "/live/1", "favorite")));
        assertEquals("1", row(base + "/live/1", "favorite"));
        until(() -> menu.findItem(app.core.ResourceIds.menu_favorite).isChecked());
        assertTrue(menu.findItem(app.core.ResourceIds.menu_favorite).isChecked());
    }

    /**
     * Builds a gesture at the current uptime: down at the start point, a move after 50 ms to the
     * end height and 5 px left, and up after 100 ms.
     */
    static void swipe(VideoActivity player, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, fromY, 0));
        player.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x - 5, toY, 0));
        player.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x - 5, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipesKeysAndWheelChangeVolumeAndBrightness() throws Exception {
        VideoActivity player = playFirst();
        android.media.AudioManager audio = (android.media.AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Starts from a known volume of 2, so a rise is clear.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 2, 0);
        android.util.DisplayMetrics metrics = player.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        // An upward swipe near the right edge, from 80% to 30% of the height, raises the volume.
        swipe(player, w * 0.9f, h * 0.8f, h * 0.3f);
        int swiped = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        assertTrue(swiped > 2);
        // Volume down lowers it by exactly one step from the swiped level.
        key(player, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(swiped - 1, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        android.view.MotionEvent.PointerProperties pointer = new android.view.MotionEvent.PointerProperties();
        android.view.MotionEvent.PointerCoords wheel = new android.view.MotionEvent.PointerCoords();
        wheel.setAxisValue(android.view.MotionEvent.AXIS_VSCROLL, 1);
        // A single mouse-wheel scroll of +1 on the vertical axis raises the volume one step, back
        // to the swiped level.
        player.onGenericMotionEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_SCROLL, 1,
                new android.view.MotionEvent.PointerProperties[] {pointer}, new android.view.MotionEvent.PointerCoords[] {wheel},
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0));
        assertEquals(swiped, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // An upward swipe near the left edge raises window brightness above 0.6, and the value is
        // saved for later sessions.
        swipe(player, w * 0.1f, h * 0.8f, h * 0.5f);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.6f);
        assertEquals(brightness, app.core.util.AppPrefs.getInstance(player).prefs.getFloat("video_player_brightness", -1), 0.001);
    }

    @Test
    public void endedStreamReconnectsUntilTheRetriesRunOutOrItIsUnreachable() throws Exception {
        // The /short stream ends after two chunks.
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U\n#EXTINF:-1,Short\n" + base + "/short/1\n"));
        VideoActivity player = start(tap(channels, 0), "Short");
        // A stream that plays a while before it ends is reconnected each time.
        until(() -> requests.size() >= 4);
        assertEquals(List.of("/short/1", "/short/1", "/short/1", "/short/1"), requests.subList(0, 4));

        // One that ends at once uses up the retries, then the error shows.
        int played = requests.size();
        empty = true;
        until(() -> player.errorTitle.length() > 0);
        assertEquals(player.getString(app.core.R.string.error_playing_channel), player.errorTitle.getText().toString());
        // A stream that ends at once is retried at most 8 more times before the error title shows.
        assertTrue(requests.toString(), requests.size() - played <= 8);

        // An unreachable one shows the error at its first try.
        empty = false;
        // The server now answers 404, and the test waits for the player to stop before retrying.
        down = true;
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Idle);
        // Clears the old error, so only the new try can make the title non-empty again.
        player.errorTitle.setText("");
        // Play reopens the channel; the unreachable stream shows the error at this first try.
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> player.errorTitle.length() > 0);
        assertEquals(player.getString(app.core.R.string.error_playing_channel), player.errorTitle.getText().toString());
    }

    @Test
    public void unplayableArchiveFallsBackToLive() throws Exception {
        Intent intent = tap(ChannelsScreenTest.open(ChannelsScreenTest.m3u(list())), 0);
        long now = System.currentTimeMillis();
        // Turns One's request into a catchup request in append mode with the utc=${start} template
        // and times about two hours back.
        app.playback.model.PlaybackRequest archive = app.playback.model.PlaybackRequest.fromIntent(intent,
                org.robolectric.RuntimeEnvironment.getApplication()).withCatchup(new app.catchup.CatchupParams(
                app.tvg.playlist.PlaylistType.APPEND, 3, "utc=${start}", "", now, now - 7200000, now - 7200000, now - 3600000));
        // The intent now plays the archive URL. Its query contains utc= and archive is unset, so
        // the server answers 404.
        archive.writeToIntent(intent).setData(android.net.Uri.parse(archive.buildCatchupUrl(false)));

        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity player = controller.get();
        until(() -> player.errorTitle.length() > 0);
        // The failed archive shows the archive-to-live message, and the player then plays One live
        // with no catchup options.
        assertEquals(player.getString(app.core.R.string.error_playing_archive_to_live), player.errorTitle.getText().toString());
        awaitShowing(player, "One");
        assertNull(service().currentSession().request.catchupOptions);
        assertEquals(base + "/live/1", service().currentSession().uri.toString());
    }

    /** Sends the notification action's intent to the service, as the system does on a tap. */
    static void act(android.app.Notification notification, int index) {
        // Takes the intent saved in the action's PendingIntent and hands it to onStartCommand, as
        // the system would on a tap.
        Intent intent = shadowOf(notification.actions[index].actionIntent).getSavedIntent();
        service().onStartCommand(intent, 0, 1);
    }

    @Test
    public void backgroundPlayShowsNotificationWhoseActionsAct() throws Exception {
        VideoActivity player = playFirst();
        // Background play lets the stream go on after the player is left, with a foreground
        // notification.
        app.core.util.AppPrefs.getInstance(player).prefs.edit().putBoolean("background_play", true).apply();
        // Leaving the player puts the service in the foreground, with One's title and four
        // actions, while playback continues.
        controller.pause().stop();
        until(() -> shadowOf(service()).getLastForegroundNotification() != null);
        android.app.Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("One", String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        // In this test index 1 pauses, 3 moves to the next channel, 0 to the previous one, and 2
        // ends playback and finishes the player.
        assertEquals(4, notification.actions.length);
        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());

        // Back in the player, the notification goes and the picture is shown again.
        SurfaceView shown = player.videoSurface;
        // Returning removes the notification and attaches a new video surface to the VLC output,
        // while playback keeps showing.
        controller.restart().resume();
        until(() -> shadowOf(service()).isForegroundStopped() && player.videoSurface != shown);
        assertTrue(shadowOf(service()).isForegroundStopped());
        until(() -> ((app.player.vlc.VlcPlayer) service().player).getMediaPlayer().getVLCVout().areViewsAttached());
        assertTrue(((app.player.vlc.VlcPlayer) service().player).getMediaPlayer().getVLCVout().areViewsAttached());
        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());
        // Leaving again brings the notification back, and its actions are used from here on.
        controller.pause().stop();
        until(() -> !shadowOf(service()).isForegroundStopped());
        notification = shadowOf(service()).getLastForegroundNotification();

        act(notification, 1);
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Paused);
        assertEquals(PlayerState.Paused, service().player.eventPublisher.getCurrentState());

        act(notification, 3);
        awaitShowing(player, "Two");
        assertEquals("Two", playing());
        act(notification, 3);
        awaitShowing(player, "Three");
        assertEquals("Three", playing());
        act(notification, 0);
        awaitShowing(player, "Two");
        assertEquals("Two", playing());
        // The notification title follows the channel switches.
        until(() -> "Two".equals(notificationTitle()));

        act(shadowOf(service()).getLastForegroundNotification(), 2);
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Idle);
        assertEquals(PlayerState.Idle, service().player.eventPublisher.getCurrentState());
        assertTrue(player.isFinishing());
    }

    /** Taps the udp channel, which asks for the proxy, and enters host and port in its setup. */
    static void setUpProxy(ChannelsActivity channels, String host, String port) throws Exception {
        // The udp row starts no player; it asks for a proxy first.
        assertNull(tap(channels, 0));
        // The prompt lives among the child fragments of the shown channel page.
        ProxyDialogFragment asked = (ProxyDialogFragment) channels
                .getShownChannelsFragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProxyDialogFragment).findFirst().get();
        ((AlertDialog) asked.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) setup.findViewById(ResourceIds.proxy_host)).setText(host);
        ((EditText) setup.findViewById(ResourceIds.proxy_port)).setText(port);
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void udpChannelPlaysThroughTheProxySetUpWhenAsked() throws Exception {
        // One multicast udp channel without a port and one rtp channel with a port.
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(
                "#EXTM3U\n#EXTINF:-1,Multicast\nudp://@239.0.0.1\n#EXTINF:-1,Rtp\nrtp://239.0.0.2:5000\n"));
        android.content.SharedPreferences prefs = app.core.util.AppPrefs.getInstance(channels).prefs;
        // Proxy use is on but no proxy is stored yet, so the udp row asks for one.
        prefs.edit().putBoolean("proxy_use", true).apply();
        // A port that isn't a number stores nothing, so the channel asks again.
        setUpProxy(channels, "127.0.0.1", "http");
        assertEquals(0, prefs.getLong("proxy_id", 0));
        // The local server acts as the proxy.
        setUpProxy(channels, "127.0.0.1", String.valueOf(server.getAddress().getPort()));

        Intent intent = tap(channels, 1);
        // The rtp address is rewritten to the proxy's /rtp path with host and port.
        assertEquals(base + "/rtp/239.0.0.2:5000", intent.getDataString());
        intent = tap(channels, 0);
        // The udp address without a port gets 1234 and goes under /udp.
        assertEquals(base + "/udp/239.0.0.1:1234", intent.getDataString());
        start(intent, "Multicast");
        // The player's request reaches the proxy with that path.
        assertTrue(requests.contains("/udp/239.0.0.1:1234"));

        // A proxy of type 0 takes every stream under /udp.
        ContentValues type = new ContentValues();
        type.put("type", 0);
        // Updates all proxy rows, since the selection is null, to type 0.
        channels.getContentResolver().update(ConfigTest.PROXIES, type, null, null);
        assertEquals(base + "/udp/239.0.0.2:5000", tap(channels, 1).getDataString());
    }

    /** Plays the first channel, then switches it to the platform's decoder and waits until it plays. */
    VideoActivity playFirstOnHardware() throws Exception {
        // The platform's decoder: a source prepares at once and plays a minute.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoActivity player = playFirst();
        // Choosing the hardware decoder swaps the service's player for the MediaPlayer-based one.
        player.onOptionsItemSelected(player.mediaController._controllerView.menu.findItem(app.core.ResourceIds.menu_codec_hardware));
        // Waits for both the new player class and its readiness, since the swap and the
        // preparation happen one after the other.
        until(() -> service().player instanceof app.player.video.MediaPlayerController && service().player.isReady());
        return player;
    }

    @Test
    public void hardwareDecoderPlaysWithMediaPlayerAndFallsBackToVlcOnError() throws Exception {
        VideoActivity player = playFirstOnHardware();
        assertTrue(service().player instanceof app.player.video.MediaPlayerController);
        assertTrue(service().player.isReady());
        assertEquals("One", playing());

        // Cleared so the assertion below sees only the requests made by the fallback.
        requests.clear();
        // The platform decoder fails on the stream.
        shadowOf(((app.player.video.MediaPlayerController) service().player).mediaPlayer)
                .invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // A decoder error switches the service to VLC, which reopens One with a single request and
        // shows the hardware-decoder toast.
        until(() -> service().player instanceof app.player.vlc.VlcPlayer);
        awaitShowing(player, "One");
        assertTrue(service().player instanceof app.player.vlc.VlcPlayer);
        assertEquals(List.of("/live/1"), requests);
        assertEquals(player.getString(app.core.StringIds.toast_hw_decoder_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioFocusLossStopsAndGainResumes() throws Exception {
        VideoActivity player = playFirst();
        // Takes the listener of the player's last audio focus request.
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf((android.media.AudioManager)
                player.getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss stops playback, so the player is no longer ready.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> !service().player.isReady());
        assertFalse(service().player.isReady());

        requests.clear();
        // Regaining focus reopens the same channel with exactly one new request.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        awaitShowing(player, "One");
        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());
        assertEquals(List.of("/live/1"), requests);
    }

    @Test
    public void leavingThePlayerStopsAndReturningResumesAndBackFinishes() throws Exception {
        VideoActivity player = playFirst();
        // Leaving the player without background play stops the stream.
        controller.pause().stop();
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Idle);
        assertEquals(PlayerState.Idle, service().player.eventPublisher.getCurrentState());

        requests.clear();
        // Returning reopens the stream with a single request.
        controller.restart().resume();
        awaitShowing(player, "One");
        assertEquals(List.of("/live/1"), requests);

        // The test sends two back presses, then checks that the player finishes and the session is
        // cleared.
        key(player, KeyEvent.KEYCODE_BACK);
        key(player, KeyEvent.KEYCODE_BACK);
        until(player::isFinishing);
        assertTrue(player.isFinishing());
        assertNull(service().currentSession());
    }

    @Test
    public void guideOverlayPlaysARecordingAndSeekingReopensIt() throws Exception {
        // The server now serves utc= requests, so a recording can play.
        archive = true;
        long now = System.currentTimeMillis();
        // The hour boundary two hours before the current hour; for example, 10:37 gives 08:00. The
        // recording request is expected to carry it in seconds.
        long start = now - now % EpgTest.HOUR - 2 * EpgTest.HOUR;
        java.io.File xml = EpgImportTest.file(".xml", EpgTest.xmltv(now).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The playlist points its guide at a local XMLTV file and gives One append catchup with
        // the source ?utc=${start}.
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U url-tvg=\"" + xml.toURI()
                + "\"\n#EXTINF:-1 tvg-id=\"one\" catchup=\"append\" catchup-days=\"3\" catchup-source=\"?utc=${start}\",One\n"
                + base + "/live/1\n"));
        // The guide must be imported before the overlay can list past shows.
        EpgTest.awaitImports();
        VideoActivity player = start(tap(channels, 0), "One");

        player.mediaController._controllerView.channelsButton.performClick();
        RecyclerView rows = player.mediaController._channelsFragment.channelsFragment.recyclerView;
        until(() -> rows.findViewHolderForAdapterPosition(0) != null);
        ((app.channel.list.ChannelListAdapter.ChannelListViewHolder) rows.findViewHolderForAdapterPosition(0))
                .moreButton.performClick();
        until(() -> EpgTest.texts(player.getWindow().getDecorView()).contains("Past Show"));
        // Opening Past Show brings up a dialog whose play button starts the recording.
        EpgTest.row(player.getWindow().getDecorView(), "Past Show").performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewById(app.core.ResourceIds.schedule_play).performClick();
        // The recording is requested with utc set to the program start in seconds.
        until(() -> queries.contains("utc=" + start / 1000));
        awaitShowing(player, "One");
        assertEquals("utc=" + start / 1000, queries.get(queries.size() - 1));
        assertTrue(service().currentSession().request.hasCatchup());

        // The first step forward is 10 s.
        int opened = queries.size();
        key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        until(() -> queries.size() > opened);
        long utc = Long.parseLong(queries.get(queries.size() - 1).substring(4));
        // The new utc is 10 s after the start, with up to 2 s more allowed for time passing during
        // the test.
        assertTrue(queries.toString(), utc >= start / 1000 + 10 && utc <= start / 1000 + 12);
    }

    @Test
    public void leavingThePlayerBeforeItsControlsHideLeavesNoHideBehind() throws Exception {
        // The controls are kept to be inspected after the activity is destroyed.
        ru.bellevio.android.iptv.common.player.MediaControllerFragment controls = playFirst().mediaController;
        controller.pause().stop().destroy();
        // Message 1 on the controls' handler must not be left pending after destroy.
        assertFalse(controls._handler.hasMessages(1));
    }

    @Test
    public void aPlayerIntentWithoutVideoOptionsPlaysWithTheDefaultOnes() throws Exception {
        Intent intent = tap(ChannelsScreenTest.open(ChannelsScreenTest.m3u(list())), 1);
        // Without the videoOptions extra, the player falls back to defaults: best fit and audio
        // track -1.
        intent.removeExtra("videoOptions");
        start(intent, "Two");
        app.playback.model.VideoOptions options = service().currentSession().request.videoOptions;
        assertEquals(app.playback.model.VideoOptions.AspectRatio.BEST_FIT, options.aspectRatio);
        assertEquals(-1, options.audioTrack);
        assertTrue(requests.contains("/live/2"));
    }

    @Test
    public void aWaitForTheServiceOutlivesABindingThatDiesBeforeItConnects() throws Exception {
        // The service must be bound before the connection can be dropped.
        idleUntil(() -> service() != null);
        PlaybackServiceHolder.instance.serviceConnection.onServiceDisconnected(null);
        List<PlaybackService> ready = new ArrayList<>();
        // Registered while the service is disconnected, so the waiter is not called at once.
        PlaybackServiceHolder.whenServiceReady(org.robolectric.RuntimeEnvironment.getApplication(), ready::add);
        // The binding dies before reconnecting; the holder binds again, and the waiter is called
        // exactly once with the new service.
        PlaybackServiceHolder.instance.serviceConnection.onBindingDied(null);
        idleUntil(() -> service() != null);
        assertEquals(1, ready.size());
        assertTrue(ready.get(0) == service());
    }

    @Test
    public void hardwareDecoderErrorDuringAnAudioTrackSwitchReopensTheStreamInIt() throws Exception {
        VideoActivity player = playFirstOnHardware();
        app.player.video.MediaPlayerController hardware = (app.player.video.MediaPlayerController) service().player;
        // An audio track was picked and has not played yet.
        hardware.errorHandler.pendingTrackName = "2";
        hardware.errorHandler.pendingAction = () -> { };

        // An error during that switch keeps the hardware player and reopens the stream on it, with
        // a toast naming the failed track.
        shadowOf(hardware.mediaPlayer).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        until(hardware::isReady);
        assertTrue(service().player == hardware);
        assertTrue(hardware.isReady());
        assertEquals(player.getString(app.core.StringIds.select_audio_track_failed, "2"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedStreamStaysPausedWhenThePlayerComesBack() throws Exception {
        VideoActivity player = playFirst();
        // Pauses before leaving, so the return path should not restart playback.
        key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Paused);
        controller.pause().stop();
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Idle);

        requests.clear();
        controller.restart().resume();
        // Like until(), but stops as soon as any request arrives, for at most 100 rounds, about 2
        // s of looper time. No request must come in that window.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            surface(player);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(List.of(), requests);
        assertEquals(PlayerState.Idle, service().player.eventPublisher.getCurrentState());
        // Play plays it again.
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        awaitShowing(player, "One");
        assertEquals(List.of("/live/1"), requests);
    }
}
