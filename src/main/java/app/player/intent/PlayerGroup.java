/*
 * Treats several package and activity pairs of one player, such as free and paid variants, as a
 * single ExternalPlayer. tryPlay and isInstalled walk the components from last to first and stop
 * at the first success, so later entries take priority. The identifier is always the first
 * component's package.
 */
package app.player.intent;

import android.content.Context;

import app.core.StringIds;
import app.playback.model.PlayCommand;

/**
 * Allows selecting player by multiple intents.
 */
public class PlayerGroup extends ExternalPlayer {

    public static final PlayerGroup mxPlayer;
    public static final PlayerGroup archosPlayer;
    public static final PlayerGroup bsPlayer;
    public static final PlayerGroup daroonPlayer;
    public static final PlayerGroup dicePlayer;
    public static final PlayerGroup goodPlayer;

    public final IntentPlayer[] components;
    public final String packageName;

    static {
        // mxPlayer tries the second pro activity first, then the first pro activity, then the ad
        // package; all three get title and user-agent extras.
        mxPlayer = new PlayerGroup(StringIds.player_mx_video_player,
                new HeadersIntentPlayer("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen"),
                new HeadersIntentPlayer("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen"),
                new HeadersIntentPlayer("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.pro.ActivityScreen")
        );
        archosPlayer = new PlayerGroup(StringIds.player_archos_player,
                new IntentPlayer("com.archos.mediacenter.videofree", null),
                new IntentPlayer("com.archos.mediacenter.video", null));

        // Each package appears with two activity names; because the array is walked backwards,
        // CmdParse is tried in full and then free before either pbcore entry.
        bsPlayer = new PlayerGroup(StringIds.player_bs_player,
                new IntentPlayer("com.bsplayer.bspandroid.free", "com.bsplayer.bsplayeran.pbcore"),
                new IntentPlayer("com.bsplayer.bspandroid.full", "com.bsplayer.bsplayeran.pbcore"),
                new IntentPlayer("com.bsplayer.bspandroid.free", "com.bsplayer.bsplayeran.CmdParse"),
                new IntentPlayer("com.bsplayer.bspandroid.full", "com.bsplayer.bsplayeran.CmdParse"));

        daroonPlayer = new PlayerGroup(StringIds.player_daroon_player,
                new IntentPlayer("com.daroonplayer.dsplayer", "com.daroonplayer.dsplayer.HomeActivity"),
                new IntentPlayer("com.daroonsoft.player", "com.daroonsoft.player.HomeActivity"));

        dicePlayer = new PlayerGroup(StringIds.player_dice_player,
                new IntentPlayer("com.inisoft.mediaplayer.a", "com.inisoft.mediaplayer.a.SplashActivity"),
                new IntentPlayer("com.inisoft.mediaplayer.trial", "com.inisoft.mediaplayer.trial.SplashActivity"),
                new IntentPlayer("com.inisoft.mediaplayer.dice", "com.inisoft.mediaplayer.dice.SplashActivity"));

        goodPlayer = new PlayerGroup(StringIds.player_goodplayer,
                new IntentPlayer("com.hustmobile.goodplayer", null),
                new IntentPlayer("com.hustmobile.goodplayerpro", null));
    }

    /**
     * A group needs at least one component, since the identifier comes from components[0]; an
     * empty varargs call throws IllegalArgumentException. The array is stored as passed.
     */
    public PlayerGroup(int nameResId, IntentPlayer... components) {
        super(nameResId);

        if (components.length == 0)
            throw new IllegalArgumentException();

        this.components = components;
        this.packageName = components[0].packageName;
    }

    @Override
    public String getPlayerName() {
        return packageName;
    }

    @Override
    public boolean tryPlay(Context context, PlayCommand request) {
        // Example with archosPlayer: the video package is started when it can play, and videofree
        // is tried only after video fails.
        for (int i = components.length - 1; i >= 0; --i) {
            if (components[i].tryPlay(context, request))
                return true;
        }

        return false;
    }

    @Override
    public boolean isInstalled(Context context) {
        // Returns true as soon as any variant's package is present, regardless of which variant
        // would actually resolve the intent.
        for (int i = components.length - 1; i >= 0; --i) {
            if (components[i].isInstalled(context))
                return true;
        }
        return false;
    }
}
