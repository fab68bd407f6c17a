/*
 * Wraps a single IntentPlayer as an ExternalPlayer, passing tryPlay and isInstalled straight
 * through and reporting the package name as the player's identifier. Each of the static instances
 * is mapped to a preference key by PlayerRegistry.
 */
package app.player.intent;

import android.content.Context;

import app.core.StringIds;
import app.playback.model.PlayCommand;

/**
 * Allows launching players in common way.
 */
public class PackagePlayer extends ExternalPlayer {

    public static final PackagePlayer vlcPlayer;
    public static final PackagePlayer vPlayer;
    public static final PackagePlayer stickItPlayer;
    public static final PackagePlayer rockPlayer;
    public static final PackagePlayer wondersharePlayer;
    public static final PackagePlayer xmtvPlayer;

    public final IntentPlayer intentPlayer;

    static {
        // Two entries target an exact activity and two pass a null class name, so only the package
        // is fixed. The other two use IntentPlayer subclasses that rewrite rtmp uris or add extras
        // before launch.
        vlcPlayer = new PackagePlayer(StringIds.player_vlc, "org.videolan.vlc", null);
        vPlayer = new PackagePlayer(StringIds.player_vplayer, "me.abitno.vplayer.t", "me.abitno.vplayer.VideoActivity");
        stickItPlayer = new PackagePlayer(StringIds.player_stick_it, "com.myboyfriendisageek.stickit", "com.myboyfriendisageek.stickit.ProxyActivity");
        rockPlayer = new PackagePlayer(StringIds.player_rock_player, "com.redirectin.rockplayer.android.unified.lite", null);

        wondersharePlayer = new PackagePlayer(StringIds.player_wondershare_player, new WondershareIntentPlayer());
        xmtvPlayer = new PackagePlayer(StringIds.player_xmtv_player, new XmtvIntentPlayer());
    }

    public PackagePlayer(int nameResId, String packageName, String className) {
        super(nameResId);
        this.intentPlayer = new IntentPlayer(packageName, className);
    }

    /**
     * Lets an IntentPlayer subclass supply its own package, class and intent building.
     */
    public PackagePlayer(int nameResId, IntentPlayer intentPlayer) {
        super(nameResId);
        this.intentPlayer = intentPlayer;
    }

    @Override
    public String getPlayerName() {
        return intentPlayer.packageName;
    }

    @Override
    public boolean tryPlay(Context context, PlayCommand playCommand) {
        return intentPlayer.tryPlay(context, playCommand);
    }

    @Override
    public boolean isInstalled(Context context) {
        return intentPlayer.isInstalled(context);
    }
}
