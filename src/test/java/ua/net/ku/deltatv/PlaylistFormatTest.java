/*
 * Checks how the playlist parser turns M3U and XSPF text into stored channel rows. Each test loads
 * a text through IptvProviderTest.loaded, then reads that playlist's channels back as strings with
 * the COLUMNS values joined by "|", ordered by channel number. It also checks that empty or
 * cut-off input raises PlaylistParseException, and that a cancel check returning true ends parsing
 * with CancellationException. The icon map set before each test supplies a logo for a channel
 * whose entry gives none.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.core.factory.Utils;
import app.core.image.IconResolver;
import app.playlist.m3u.PlaylistParseException;
import app.tvg.playlist.PlaylistType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.Before;
import org.junit.Test;

import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * The stored channel rows of M3U and XSPF playlists, as the loader writes them.
 */
public class PlaylistFormatTest extends AppTest {

    /**
     * The order here is the field order of every expected row string, so adding or moving a column
     * means changing each expected string too.
     */
    static final String[] COLUMNS = {"number", "name", "url", "category", "logo", "tvg_id", "tvg_name", "tvg_shift",
        "http_user_agent", "catchup_type", "catchup_template", "catchup_days"};

    @Before
    public void iconMap() {
        IconResolver.getInstance(PlaylistLoadTest.app()).iconMap = Map.of("three", "http://l/3.png");
    }

    static List<String> rows(String text) throws Exception {
        Playlist playlist = IptvProviderTest.loaded("list", text);
        // Rows are limited to this playlist's id and sorted by number, so the list follows the
        // order of entries in the text.
        return rows(Utils.providerUris.channelsUri(), COLUMNS, "channels.playlist_id=?", "channels.number",
                String.valueOf(playlist.id));
    }

    @Test
    public void m3uAttributesAndCatchup() throws Exception {
        int def = PlaylistType.DEFAULT.code;
        int append = PlaylistType.APPEND.code;
        List<String> rows = rows("\uFEFF#EXTM3U url-tvg=\"http://e/1.xml,http://e/2.xml\" x-tvg-url=\"http://e/2.xml\""
                + " catchup=\"default\" catchup-source=\"http://c/{utc}\" catchup-days=\"3\"\n"
                + "#EXTINF:-1 tvg-id=\"one.id\" tvg-name=\"One HD\" tvg-logo=\"http://l/1.png\" tvg-shift=\"2\""
                + " group-title=\"News\" user-agent=\"UA1\",[B]One[/B]\nhttp://s/1\n"
                + "#EXTINF:0 catchup=\"append\" catchup-source=\"?utc={utc}\" timeshift=\"5\",Two, the second\n"
                + "#EXTGRP:Kids\n#EXTVLCOPT:http-user-agent=UA2\nhttp://s/2\n"
                + "#EXTINF:-1 catchup-days=\"7\",Three\nhttp://s/3\n"
                + "#EXTINF:-1 tvg-rec=\"1\",Four\nhttp://s/4\n"
                + "http://s/5\n");
        // Traces for Two: the name keeps everything after the first comma, the group comes from
        // #EXTGRP, the user agent from #EXTVLCOPT, "?utc={utc}" is stored as "utc={utc}", and
        // timeshift 5 lands in catchup_days. [B]One[/B] is stored as One. The bare URL line with
        // no #EXTINF becomes channel 5, named by its URL.
        assertEquals(List.of(
                "1|One|http://s/1|News|http://l/1.png|one.id|One HD|2|UA1|" + def + "|http://c/{utc}|3",
                "2|Two, the second|http://s/2|Kids|null|null|Two, the second|0|UA2|" + append + "|utc={utc}|5",
                "3|Three|http://s/3|null|http://l/3.png|null|Three|0|null|" + def + "|http://c/{utc}|7",
                "4|Four|http://s/4|null|null|null|Four|0|null|" + def + "|http://c/{utc}|3",
                "5|http://s/5|http://s/5|null|null|null|http://s/5|0|null|" + def + "|http://c/{utc}|3"), rows);
        assertEquals(List.of("http://e/1.xml", "http://e/2.xml"), PlaylistLoadTest.column(
                Utils.providerUris.tvgSourcesUri(), "url", "type=1"));
    }

    @Test
    public void xspfTracksAndVlcGroups() throws Exception {
        String vlc = "<extension application=\"http://www.videolan.org/vlc/playlist/0\">";
        // The newline and spaces before the XML declaration must not stop the text from being read
        // as XSPF.
        List<String> rows = rows("\n  <?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<playlist xmlns=\"http://xspf.org/ns/0/\" xmlns:vlc=\"http://www.videolan.org/vlc/playlist/ns/0/\">"
                + "<title>List</title><trackList>"
                + "<track><location>http://s/1</location><title>One</title><image>http://l/1.png</image>"
                + vlc + "<vlc:id>0</vlc:id></extension></track>"
                + "<track><location>http://s/2</location><title>Two</title>"
                + vlc + "<vlc:id>1</vlc:id></extension></track>"
                + "</trackList>" + vlc + "<vlc:node title=\"News\"><vlc:item tid=\"0\"/></vlc:node><vlc:item tid=\"1\"/>"
                + "</extension></playlist>");
        // News reaches track one because its vlc:item tid 0 sits inside the vlc:node. Track two's
        // item is outside any node, so its category is null. tvg_name holds the title in lower
        // case, and without catchup data the days column is 0.
        assertEquals(List.of(
                "1|One|http://s/1|News|http://l/1.png|null|one|0|null|null|null|0",
                "2|Two|http://s/2|null|null|null|two|0|null|null|null|0"), rows);
    }

    @Test
    public void emptyOrCutContentIsNoPlaylistAndAStoppedParseEnds() throws Exception {
        IconResolver icons = IconResolver.getInstance(PlaylistLoadTest.app());
        for (String text : new String[]{"", "<playlist><track>"}) {
            try {
                // The cancel check returns false here, so the exception can only come from the
                // content.
                Utils.parsePlaylist(stream(text), icons, () -> false);
                fail(text);
            } catch (PlaylistParseException expected) {
            }
        }
        for (String text : new String[]{"#EXTM3U\n#EXTINF:-1,One\nhttp://s/1\n", "<playlist><track/></playlist>"}) {
            try {
                // These texts parse on their own, so the CancellationException can only come from
                // the cancel check returning true.
                Utils.parsePlaylist(stream(text), icons, () -> true);
                fail(text);
            } catch (CancellationException expected) {
            }
        }
    }

    static BufferedInputStream stream(String text) {
        return new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
