/*
 * Checks how CatchupHelper builds catch-up parameters for a past or airing programme, and how the
 * request turns them into a URL. Two helpers build a fixed channel request and run createCatchup
 * with a playlist, so each assertion varies only the playlist URL and settings, the channel URL
 * and settings, and the end and now times. A separate test compares parameters read from empty
 * bundles.
 */
package app.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;
import app.util.StringUtils;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ua.net.ku.deltatv.AppTest;

/**
 * The catch-up request of a past programme: its type from the playlist or the channel, its URL
 * per type and its days.
 */
public class CatchupTest extends AppTest {

    static final long START = 1704103200000L; // 2024-01-01 10:00 UTC
    /**
     * END is one hour after START and NOW ten minutes after END, so by default the programme has
     * ended when the URL is built.
     */
    static final long END = START + 3600_000L;
    static final long NOW = END + 600_000L;

    static PlaybackRequest channel(String url, SourceKey settings) {
        // Only the URL and the channel's SourceKey change between calls; the URL is passed twice
        // and every other field is fixed.
        return new PlaybackRequest(1, 1, url, url, null, false, "One", 1, 0, null, null, 0, null, null,
                null, false, new VideoOptions(VideoOptions.Codec.AUTO, VideoOptions.Codec.AUTO,
                VideoOptions.AspectRatio.BEST_FIT, 100, -1, -1), settings, null);
    }

    /** The URL played for the programme, or null when it has no catch-up. */
    static String url(String playlistUrl, SourceKey playlistSettings, PlaybackRequest request, long end, long now) {
        // The playlist carries the given URL and settings, and START is passed twice before the
        // end and now times; rewriting the lutc digits to "now" keeps the expected strings
        // independent of the clock.
        CatchupParams catchup = CatchupHelper.createCatchup(
                new Playlist(1, playlistUrl, "List", StringUtils.EMPTY, playlistSettings), request, START, START, end, now);
        // lutc is the time the URL is built at.
        return catchup == null ? null : request.withCatchup(catchup).buildCatchupUrl(false).replaceAll("lutc=\\d+", "lutc=now");
    }

    @Test
    public void catchupUrlFollowsTypeOfPlaylistOrChannel() {
        SourceKey auto = CatchupHelper.DEFAULT_SETTINGS;
        // APPEND adds the channel's template to the query: utc and e become START and END in
        // seconds, 1704103200 and 1704106800.
        assertEquals("http://h/ch?token=1&utc=1704103200&e=1704106800&lutc=now",
                url("http://h/list.m3u", auto, channel("http://h/ch?token=1",
                        new SourceKey(PlaylistType.APPEND, "utc=${start}&e=${end}&lutc=${now}", 3)), END, NOW));
        // DEFAULT with no template expects utc and lutc appended after a question mark.
        assertEquals("http://h/ch?utc=1704103200&lutc=now", url("http://h/list.m3u", auto,
                channel("http://h/ch", new SourceKey(PlaylistType.DEFAULT, null, 3)), END, NOW));
        // A type chosen for the playlist overrides the channel's.
        assertEquals("http://h/ch/timeshift_abs-1704103200.ts", url("http://h/list.m3u",
                new SourceKey(PlaylistType.FLUSSONIC_TS, null, 3),
                channel("http://h/ch/mpegts", new SourceKey(PlaylistType.DEFAULT, null, 3)), END, NOW));
        // FLUSSONIC puts the start in seconds and the duration in the path: 3600 seconds for the
        // one-hour programme.
        assertEquals("http://h/ch/index-1704103200-3600.m3u8", url("http://h/list.m3u",
                new SourceKey(PlaylistType.FLUSSONIC, null, 3), channel("http://h/ch/video.m3u8", null), END, NOW));
        // A programme still on air plays on to now.
        assertEquals("http://h/ch/index-1704103200-now.m3u8", url("http://h/list.m3u",
                new SourceKey(PlaylistType.FLUSSONIC, null, 3), channel("http://h/ch/video.m3u8", null), NOW + 1, NOW));

        // Autodetect: an Xtream Codes playlist, then the hosts of known SHIFT providers, else none.
        assertEquals("http://xc.example:8080/streaming/timeshift.php?username=u&password=p&stream=42"
                + "&start=2024-01-01:10-00&duration=60", url("http://xc.example:8080/get.php?username=u&password=p&type=m3u_plus",
                auto, channel("http://xc.example:8080/u/p/42", null), END, NOW));
        // With auto settings and no channel settings, a host that detection knows gets the utc and
        // lutc form; the plain host after it gets no catch-up, so its URL is null.
        assertEquals("http://s.ottrast.com/ch?utc=1704103200&lutc=now",
                url("http://h/list.m3u", auto, channel("http://s.ottrast.com/ch", null), END, NOW));
        assertNull(url("http://h/list.m3u", auto, channel("http://h/ch", null), END, NOW));
    }

    @Test
    public void paramsWithoutPlaylistUrlCompare() {
        // Two parameter sets read from empty bundles, so with no playlist URL, must still compare
        // as the same catch-up.
        CatchupParams params = CatchupParams.fromBundle(new android.os.Bundle());
        assertEquals(true, CatchupParams.isSameCatchup(params, CatchupParams.fromBundle(new android.os.Bundle())));
    }

    @Test
    public void catchupDaysComeFromChannelThenPlaylist() {
        SourceKey append = new SourceKey(PlaylistType.APPEND, "utc=${start}", -1);
        // Zero days on the channel means no catch-up at all.
        assertNull(CatchupHelper.createCatchup(new Playlist(1, "http://h/l", "L", StringUtils.EMPTY,
                CatchupHelper.DEFAULT_SETTINGS), channel("http://h/ch", append.withDays(0)), START, START, END, NOW));
        // A channel with -1 days takes the playlist's 7.
        assertEquals(7, CatchupHelper.createCatchup(new Playlist(1, "http://h/l", "L", StringUtils.EMPTY,
                CatchupHelper.DEFAULT_SETTINGS.withDays(7)), channel("http://h/ch", append), START, START, END, NOW).days);
        // With the default playlist settings, the expected number of days is 5.
        assertEquals(5, CatchupHelper.createCatchup(new Playlist(1, "http://h/l", "L", StringUtils.EMPTY,
                CatchupHelper.DEFAULT_SETTINGS), channel("http://h/ch", append), START, START, END, NOW).days);
    }
}
