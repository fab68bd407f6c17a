/*
 * Chooses where a play command is shown: on a connected cast device, in the app's own
 * VideoActivity, or in an external player picked by the "steaming_player" preference. The players
 * map holds each known external player under its preference key. When no key is stored yet, play
 * probes the players in map order and saves the first that starts; if none starts, it saves
 * defaultPlayerKey. A stored key that matches no entry falls back to SystemPlayer.
 */
package app.player.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.cast.player.CastLauncher;
import app.core.playback.PlayerInitializer;
import app.playback.model.PlayCommand;
import app.core.util.AppPrefs;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.VideoActivity;

import ua.net.ku.deltatv.DeltaTvApplication;

/**
 * List of supported players, allows to choose better to open video link out of them.
 */
public class PlayerRegistry {

    public static final PlayerRegistry INSTANCE = new PlayerRegistry();

    /**
     * Chosen once per process from Build.MANUFACTURER: the manufacturer compared in code gets
     * player_vlc, and every other one gets player_mx_video_player.
     */
    public static String defaultPlayerKey =
            "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? "player_vlc" : "player_mx_video_player";

    /**
     * LinkedHashMap keeps insertion order, and the first-use probe in play tries players in
     * exactly this order.
     */
    public final Map<String, PlayerInitializer> players = new LinkedHashMap<>();

    public PlayerRegistry() {
        players.put("player_mx_video_player", PlayerGroup.mxPlayer);
        players.put("player_vlc", PackagePlayer.vlcPlayer);
        players.put("player_goodplayer", PlayerGroup.goodPlayer);
        players.put("player_archos_player", PlayerGroup.archosPlayer);
        players.put("player_bs_player", PlayerGroup.bsPlayer);
        players.put("player_daroon_player", PlayerGroup.daroonPlayer);
        players.put("player_dice_player", PlayerGroup.dicePlayer);
        players.put("player_rock_player", PackagePlayer.rockPlayer);
        players.put("player_vplayer", PackagePlayer.vPlayer);
        players.put("player_wondershare_player", PackagePlayer.wondersharePlayer);
        players.put("player_xmtv_player", PackagePlayer.xmtvPlayer);
        players.put("player_stick_it", PackagePlayer.stickItPlayer);
    }

    public void play(Activity context, PlayCommand command) {
        if (CastLauncher.castIfConnected(context, command)) {
            return;
        }

        AppPrefs prefs = AppPrefs.getInstance(context);
        boolean useInternalPlayer = prefs.prefs.getBoolean("internal_player", true);
        // The internal player is used when the "internal_player" preference is true, which is its
        // default, or when the calling activity implements InternalPlayerHost and asks for it.
        if (useInternalPlayer ||
                (context instanceof InternalPlayerHost && ((InternalPlayerHost) context).wantsInternalPlayer())) {
            launchInternalPlayer(context, command);
            return;
        }

        String playerPackage = prefs.prefs.getString("steaming_player", null);
        // on first use check, if some player supports our uri.
        if (playerPackage == null) {
            for (Map.Entry<String, PlayerInitializer> entry: players.entrySet()) {
                PlayerInitializer player = entry.getValue();
                // A successful tryPlay has already started playback, so the winning key is stored
                // and play returns without launching again.
                if (player.tryPlay(context, command)) {
                    playerPackage = entry.getKey();
                    prefs.prefs.edit().putString("steaming_player", playerPackage).apply();
                    return;
                }
            }

            // No probe succeeded, so the default key is saved and its player is tried below; if it
            // fails again, that player's not-found dialog is shown.
            playerPackage = defaultPlayerKey;
            prefs.prefs.edit().putString("steaming_player", playerPackage).apply();
        }

        PlayerInitializer player = players.get(playerPackage);
        if (player == null) {
            player = SystemPlayer.INSTANCE;
        }

        if (!player.tryPlay(context, command)) {
            player.showNotFound(context);
        }
    }

    // Utilities

    public static void launchInternalPlayer(Activity context, PlayCommand command) {
        Uri uri = command.uri;
        DeltaTvApplication application = (DeltaTvApplication) IptvApplication.getApp(context);
        // Fails with NullPointerException when IptvApplication.getApp returns null.
        if (application == null) {
            throw new NullPointerException();
        }
        // Builds an explicit intent to VideoActivity carrying the request's own extras plus
        // "startPosition". Calling setData after writeToIntent leaves the command's uri as the
        // intent data.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, VideoActivity.class);
        command.request.writeToIntent(intent);
        intent.setData(command.uri);
        intent.putExtra("startPosition", command.startPosition);
        context.startActivity(intent);
    }

    /**
     * Activity that can ask for the internal player even when an external one is configured.
     */
    public interface InternalPlayerHost {
        boolean wantsInternalPlayer();
    }
}
