/*
 * Background thread that saves each playlist as recent, in array order, through the owner. Every
 * entry gets the same timestamp.
 */
package app.playlist.db;

import ru.bellevio.android.iptv.common.loader.Playlist;

public class SaveAllPlaylistsThread extends Thread {
    public final PlaylistPrefs owner;
    public final Playlist[] playlists;

    public SaveAllPlaylistsThread(PlaylistPrefs owner, String tag, Playlist[] playlists) {
        super(tag);
        this.owner = owner;
        this.playlists = playlists;
    }

    @Override
    public void run() {
        // One start time for all entries. For example, a start at 1000 saves every playlist with
        // 999. An exception stops the remaining saves.
        long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < playlists.length; i++) {
            owner.saveRecentPlaylist(playlists[i], currentTimeMillis - 1L);
        }
    }
}
