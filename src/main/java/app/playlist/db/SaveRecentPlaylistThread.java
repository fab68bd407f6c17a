/*
 * Thread that saves one playlist as recent with the current time, then asks the owner to refresh
 * its recent list at index.
 */
package app.playlist.db;

import android.util.Log;

import ru.bellevio.android.iptv.common.loader.Playlist;

public class SaveRecentPlaylistThread extends Thread {
    public final PlaylistPrefs owner;
    public final Playlist playlist;
    public final int index;

    public SaveRecentPlaylistThread(PlaylistPrefs owner, String tag, Playlist playlist, int index) {
        super(tag);
        this.owner = owner;
        this.playlist = playlist;
        this.index = index;
    }

    @Override
    public void run() {
        // Only RuntimeException is caught and logged, so updateRecentPlaylists still runs after
        // such a failure. Other throwables end the thread.
        try {
            owner.saveRecentPlaylist(playlist, System.currentTimeMillis());
        } catch (RuntimeException e) {
            Log.e(owner.logTag, "saveRecentPlaylist failed", e);
        }
        owner.updateRecentPlaylists(index);
    }
}
