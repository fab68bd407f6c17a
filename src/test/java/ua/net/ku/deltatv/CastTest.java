package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.net.ku.deltatv.PlayerTest.awaitShowing;
import static ua.net.ku.deltatv.PlayerTest.key;
import static ua.net.ku.deltatv.PlayerTest.notificationTitle;
import static ua.net.ku.deltatv.PlayerTest.service;
import static ua.net.ku.deltatv.PlayerTest.start;
import static ua.net.ku.deltatv.PlayerTest.tap;
import static ua.net.ku.deltatv.PlayerTest.until;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.R;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cast.player.CastLauncher;
import app.cast.player.ChromecastPlayer;
import app.cast.player.SelectTrackTask;
import app.core.ResourceIds;
import app.core.util.AppPrefs;
import app.player.vlc.CastRendererManager;
import app.player.vlc.VlcPlayer;
import e.a.a.a.a.l0.state.PlayerState;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Casting to the stand-in device "Living Room TV", picked through the app's cast buttons, on
 * streams served on this machine.
 */
public class CastTest extends AppTest {

    /** The local streams (and the player's teardown) of PlayerTest. */
    final PlayerTest streams = new PlayerTest();

    @Before
    public void serve() throws Exception {
        streams.serve();
    }

    /** Also lets the renderer search end, which waits for the discoverers (10 s) otherwise. */
    @After
    public void stop() throws Exception {
        CastRendererManager renderers = CastRendererManager.instance;
        if (renderers != null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (renderers.discoveryExecutor != null) {
                renderers.discoveryExecutor.shutdownNow();
            }
            renderers.executor.shutdown();
            renderers.executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        streams.stop();
    }

    static CastSession session() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession();
    }

    static RemoteMediaClient device() {
        return session().getRemoteMediaClient();
    }

    /** What the device plays, or null. */
    static String casting() {
        return session() == null || device().getMediaInfo() == null ? null : device().getMediaInfo().getContentId();
    }

    static boolean deviceIs(int state) {
        return session() != null && device().getPlayerState() == state;
    }

    /** Taps the cast button of the menu and picks the device, or, while casting, stops casting. */
    static void castButton(Menu menu) {
        assertTrue(menu.findItem(ResourceIds.menu_chromecast).isVisible());
        menu.performIdentifierAction(ResourceIds.menu_chromecast, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (session() == null) {
            shadowOf(dialog).clickOnItem(0);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's pause and play keys pause and play the device. */
    static void pauseAndPlay(VideoActivity player) throws Exception {
        key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_PAUSED));
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device().getPlayerState());
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_PLAYING));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
    }

    @Test
    public void castsTheTappedChannelAndThePlayerMiniBarAndNotificationControlTheDevice() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list()));
        castButton(channels.toolbar.getMenu());
        VideoActivity player = start(tap(channels, 0), "One");
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(service().player instanceof ChromecastPlayer);
        assertEquals(streams.base + "/live/1", casting());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        assertEquals("Casting to Living\u202FRoom\u202FTV", player.overlayTitle.getText().toString());
        assertEquals(View.VISIBLE, player.overlayTitle.getVisibility());

        pauseAndPlay(player);

        // Leaving the player, the device plays on; the main screen's mini bar shows the channel
        // and its button pauses the device.
        PlayerTest.controller.pause().stop();
        View bar = channels.findViewById(ResourceIds.cast_mini_controller_container);
        until(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(EpgTest.texts(bar).contains("One"));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        bar.findViewById(R.id.button_play_pause_toggle).performClick();
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Paused);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device().getPlayerState());
        assertEquals(PlayerState.Paused, service().player.eventPublisher.getCurrentState());

        // The cast notification plays it again; a tap on the bar opens the player on the cast.
        Notification notification = shadowOf((NotificationManager) channels.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        notification.actions[0].actionIntent.send();
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_PLAYING));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        ((android.view.ViewGroup) bar).getChildAt(0).performClick();
        VideoActivity expanded = start(shadowOf(channels).getNextStartedActivity(), "One");
        until(() -> expanded.overlayTitle.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, expanded.overlayTitle.getVisibility());
        assertTrue(expanded.mediaController._controllerView.titleView.getText().toString().contains("One"));

        // Its stop-casting action ends the session: the player plays the channel here.
        notification.actions[1].actionIntent.send();
        until(() -> session() == null && service().player instanceof VlcPlayer);
        awaitShowing(expanded, "One");
        assertNull(session());
        assertTrue(service().player instanceof VlcPlayer);
        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());
        assertEquals(View.GONE, expanded.overlayTitle.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void softwareCodecWhileCastingTranscodesThroughTheVlcRenderer() throws Exception {
        VideoActivity player = start(tap(ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list())), 0), "One");
        CastRendererManager renderers = CastRendererManager.getInstance(player);
        Menu menu = player.mediaController._controllerView.menu;
        castButton(menu);
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_PLAYING));
        // The discoverer listens 10 s for more devices; the one found is enough here.
        until(() -> !renderers.renderers.isEmpty());
        renderers.discoveryExecutor.shutdownNow();

        player.onOptionsItemSelected(menu.findItem(ResourceIds.menu_codec_software));
        String transcoding = player.getString(app.core.StringIds.cast_transcoding);
        until(() -> transcoding.equals(notificationTitle()) && deviceIs(MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(service().player instanceof VlcPlayer);
        assertEquals("Living Room TV", ((VlcPlayer) service().player).rendererItem.name);
        assertEquals(streams.base + "/live/1", casting());
        assertEquals(View.VISIBLE, player.overlayTitle.getVisibility());
        assertEquals(transcoding, notificationTitle());

        pauseAndPlay(player);

        castButton(menu);
        until(() -> session() == null && ((VlcPlayer) service().player).rendererItem == null);
        awaitShowing(player, "One");
        assertNull(((VlcPlayer) service().player).rendererItem);
        assertEquals(View.GONE, player.overlayTitle.getVisibility());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void castSettingsHideTheButtonsAndTheCastCodecsAndTheRulesWhileCasting() throws Exception {
        // Channel Two was set to cast through VLC (Software) before.
        new app.playlist.db.ChannelStore(RuntimeEnvironment.getApplication()).updateIntColumn(streams.base + "/live/2",
                "chromecast_codec", app.playback.model.VideoOptions.Codec.SOFTWARE.code);
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list()));
        android.content.SharedPreferences prefs = AppPrefs.getInstance(channels).prefs;
        prefs.edit().putBoolean("chromecast_enabled", false).putBoolean("cast_transcoding_enabled", false).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(channels.toolbar.getMenu().findItem(ResourceIds.menu_chromecast));
        VideoActivity player = start(tap(channels, 0), "One");
        Menu menu = player.mediaController._controllerView.menu;
        assertFalse(menu.findItem(ResourceIds.menu_chromecast).isVisible());
        assertTrue(menu.findItem(ResourceIds.menu_codec).isVisible());
        assertTrue(menu.findItem(ResourceIds.menu_settings).isVisible());

        // Turned on, the main screen offers the button again. While casting without transcoding
        // the player offers no codecs and no settings.
        prefs.edit().putBoolean("chromecast_enabled", true).apply();
        shadowOf(Looper.getMainLooper()).idle();
        castButton(channels.toolbar.getMenu());
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_PLAYING) && player.mediaController._controllerView.menu.findItem(ResourceIds.menu_codec) == null);
        menu = player.mediaController._controllerView.menu;
        assertTrue(menu.findItem(ResourceIds.menu_chromecast).isVisible());
        assertNull(menu.findItem(ResourceIds.menu_codec));
        assertFalse(menu.findItem(ResourceIds.menu_settings).isVisible());

        // Back in the player stops the device, not the session.
        key(player, KeyEvent.KEYCODE_BACK);
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_IDLE));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device().getPlayerState());
        assertTrue(player.isFinishing());
        PlayerTest.controller.pause().stop().destroy();

        // With an outside player chosen, a channel still opens the internal player while casting;
        // Two, set to cast through VLC, finds no renderer without transcoding: the player says so
        // and ends the session.
        prefs.edit().putBoolean("internal_player", false).apply();
        android.content.Intent intent = tap(channels, 1);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity second = org.robolectric.Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        PlayerTest.controller = null;
        until(() -> second.errorTitle.length() > 0 && session() == null);
        assertEquals("Cannot connect to Living\u202FRoom\u202FTV", second.errorTitle.getText().toString());
        assertNull(session());
    }

    @Test
    public void deviceErrorShowsTheErrorAndAnEndedStreamWaitsForPlay() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(
                "#EXTM3U\n#EXTINF:-1,Short\n" + streams.base + "/short/1\n"));
        castButton(channels.toolbar.getMenu());
        // (The device plays it too briefly to wait for it showing.)
        PlayerTest.controller = org.robolectric.Robolectric.buildActivity(VideoActivity.class, tap(channels, 0)).setup();
        VideoActivity player = PlayerTest.controller.get();
        // The stream ends on the device: the player stops there, with no error and no retry.
        until(() -> deviceIs(MediaStatus.PLAYER_STATE_IDLE) && device().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED);
        assertEquals(MediaStatus.IDLE_REASON_FINISHED, device().getIdleReason());
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Idle);
        assertEquals(PlayerState.Idle, service().player.eventPublisher.getCurrentState());
        assertEquals("", player.errorTitle.getText().toString());
        assertEquals(1, streams.requests.size());

        // Play sends it again; a stream the device can't open shows the error.
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> streams.requests.size() == 2 && deviceIs(MediaStatus.PLAYER_STATE_IDLE)
                && device().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED);
        assertEquals(2, streams.requests.size());
        streams.down = true;
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> player.errorTitle.length() > 0);
        assertEquals(MediaStatus.IDLE_REASON_ERROR, device().getIdleReason());
        assertEquals(player.getString(app.core.R.string.error_playing_channel), player.errorTitle.getText().toString());
    }

    /**
     * Casting that starts offline starts the renderer search itself and finds the device; a network
     * drop releases that renderer, which is then found no more.
     */
    @Test
    public void theRendererIsFoundWhenCastingStartsOfflineAndDroppedWithTheNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list()));
        CastRendererManager renderers = CastRendererManager.getInstance(channels);
        castButton(channels.toolbar.getMenu());
        until(() -> !renderers.renderers.isEmpty());
        renderers.discoveryExecutor.shutdownNow();
        until(() -> renderers.findRenderer() != null);
        assertEquals("Living Room TV", renderers.findRenderer().name);

        // The network comes and goes again: the device's renderer was released with it.
        shadowOf(network).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> renderers.findRenderer() == null);
        assertNull(renderers.findRenderer());
    }

    /** A track selection that runs once the session has ended (no client) does nothing. */
    @Test
    public void aTrackPickedWithoutASessionIsDropped() throws Exception {
        ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list()));
        ChromecastPlayer player = new ChromecastPlayer(service(), CastLauncher.noOpListener);
        new SelectTrackTask(player, new Integer[] {2}, 0).run();
    }
}
