package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.net.ku.deltatv.PlayerTest.service;
import static ua.net.ku.deltatv.PlayerTest.until;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cast.player.ChromecastPlayer;
import app.core.ResourceIds;
import app.core.util.AppPrefs;
import e.a.a.a.a.l0.state.PlayerState;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Casting to the stand-in device "Living Room TV", picked through the app's cast button.
 */
public class CastTest extends AppTest {

    /** The local streams and the player helpers of PlayerTest. */
    final PlayerTest streams = new PlayerTest();

    @Before
    public void serve() throws Exception {
        streams.serve();
    }

    @After
    public void stop() throws Exception {
        streams.stop();
    }

    static CastSession session() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession();
    }

    static RemoteMediaClient device() {
        return session().getRemoteMediaClient();
    }

    /** Taps the activity's cast button and picks the device, or, while casting, stops casting. */
    static void castButton(Activity activity, Menu menu) {
        assertTrue(menu.findItem(ResourceIds.menu_chromecast).isVisible());
        menu.performIdentifierAction(ResourceIds.menu_chromecast, 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (session() == null) {
            shadowOf(dialog).clickOnItem(0);
        } else {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void castsTheTappedChannelAndControlsTheDevice() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list()));
        AppPrefs.getInstance(channels).prefs.edit().putString("hardware_acceleration", "hardware_acceleration_auto").apply();
        castButton(channels, channels.toolbar.getMenu());
        assertEquals("Living Room TV", session().getCastDevice().d);

        VideoActivity player = PlayerTest.start(PlayerTest.tap(channels, 0), "One");
        until(() -> device().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertTrue(service().player instanceof ChromecastPlayer);
        assertEquals(streams.base + "/live/1", device().getMediaInfo().a_5);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        assertEquals(View.VISIBLE, player.overlayTitle.getVisibility());
        assertEquals("Casting to Living\u202FRoom\u202FTV", player.overlayTitle.getText().toString());

        // The player's keys act on the device.
        PlayerTest.key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> device().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device().getPlayerState());
        PlayerTest.key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> device().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());

        // The main screen's mini bar shows the channel; its button pauses the device, and the
        // player hears of it.
        View bar = channels.findViewById(ResourceIds.cast_mini_controller_container);
        until(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(EpgTest.texts(bar).contains("One"));
        bar.findViewById(com.google.android.gms.cast.framework.R.id.button_play_pause_toggle).performClick();
        until(() -> service().player.eventPublisher.getCurrentState() == PlayerState.Paused);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device().getPlayerState());
        assertEquals(PlayerState.Paused, service().player.eventPublisher.getCurrentState());

        // The notification's actions play, then stop casting; the player plays the channel here.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        android.app.Notification notification = shadowOf((android.app.NotificationManager) channels
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        notification.actions[0].actionIntent.send();
        until(() -> device().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device().getPlayerState());
        notification.actions[1].actionIntent.send();
        until(() -> session() == null && !(service().player instanceof ChromecastPlayer));
        PlayerTest.awaitShowing(player, "One");
        assertNull(session());
        assertFalse(service().player instanceof ChromecastPlayer);
        assertEquals(PlayerState.Showing, service().player.eventPublisher.getCurrentState());
        assertEquals(View.GONE, player.overlayTitle.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void castingFromThePlayerTranscodesThroughTheVlcRenderer() throws Exception {
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u(streams.list()));
        VideoActivity player = PlayerTest.start(PlayerTest.tap(channels, 0), "One");
        app.player.vlc.CastRendererManager renderers = app.player.vlc.CastRendererManager.getInstance(player);
        until(() -> !renderers.renderers.isEmpty());
        long t0 = System.currentTimeMillis();
        castButton(player, player.mediaController._controllerView.menu);
        until(() -> device().getMediaInfo() != null);
        System.out.println("waited " + (System.currentTimeMillis() - t0));
        assertEquals(streams.base + "/live/1", device().getMediaInfo().a_5);
    }
}
