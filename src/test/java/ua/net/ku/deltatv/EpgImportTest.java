/*
 * Exercises EPG import end to end. Each test builds its sources (plain, gzip or zip XMLTV, or a
 * JTV .pdt/.ndx pair in a zip) as files or serves them from a local HTTP server, loads a playlist
 * whose url-tvg header names them, waits for the WorkManager imports and reads the programmes back
 * through EpgRepository. Programme times are built from the current hour, and expected starts are
 * computed the same way. Smaller tests cover ScheduleBase end times, the ProgramUpdater clock and
 * SettableFuture waiters.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import androidx.work.WorkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.core.epg.ChannelInfo;
import app.core.epg.ProgramSpan;
import app.core.factory.Utils;
import app.core.settings.ProgramSchedule;
import app.core.settings.ProgramUpdater;
import app.epg.schedule.ProgramItem;
import app.epg.schedule.ScheduleBase;
import app.epg.sync.EpgRepository;
import app.playlist.db.PlaylistPrefs;
import app.playlist.m3u.M3uChannel;

import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * The rules the EPG import rests on: the source formats and where sources come from, XMLTV times
 * and titles, channel matching and the time shift, downloads only when newer, and errors.
 */
public class EpgImportTest extends AppTest {

    static final long HOUR = EpgTest.HOUR;
    /**
     * The current time rounded down to a multiple of HOUR; tests give expected starts relative to
     * it.
     */
    final long hour = System.currentTimeMillis() / HOUR * HOUR;

    /** Loads the playlist as the channel screen's loader does, then waits for its EPG imports. */
    static List<WorkInfo> load(String m3u) throws Exception {
        // Stores the playlist, makes it current through setPlaylistUrl and loads it, then returns
        // the WorkInfo list from EpgTest.awaitImports.
        Playlist playlist = PlaylistLoadTest.store(ChannelsScreenTest.m3u(m3u));
        PlaylistPrefs.getInstance(RuntimeEnvironment.getApplication()).setPlaylistUrl(playlist.url);
        PlaylistLoadTest.load(playlist, true);
        return EpgTest.awaitImports();
    }

    static File file(String suffix, byte[] data) throws Exception {
        // Each call writes a new temporary file that keeps the given suffix.
        File file = File.createTempFile("epg", suffix);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Entries are paired with names by index, so there must be at least names.length entries; the
     * zip is closed before its bytes are read.
     */
    static byte[] zip(String[] names, byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(entries[i]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Programme i starts at hour + (i - 1) * HOUR and lasts one HOUR. With two titles, the first
     * starts an hour before the current hour and the second at it. Every programme carries the
     * +02:00 zone, and the tests still expect these same instants back.
     */
    static String xmltv(String channel, String displayName, String... titles) {
        StringBuilder xml = new StringBuilder("<tv><channel id=\"").append(channel)
                .append("\"><display-name>").append(displayName).append("</display-name></channel>");
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        for (int i = 0; i < titles.length; i++)
            xml.append(programme(channel, hour + (i - 1) * HOUR, "+02:00", titles[i]));
        return xml.append("</tv>").toString();
    }

    /**
     * All programme row ids in id order; comparing two such lists shows whether an import rewrote
     * the rows.
     */
    static List<Long> programmeIds() {
        List<Long> ids = new ArrayList<>();
        try (android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Utils.getProgramsUri(), new String[]{"_id"}, null, null, "_id")) {
            while (cursor.moveToNext())
                ids.add(cursor.getLong(0));
        }
        return ids;
    }

    static List<String> programmes(String name, String tvgId, int shift, long[] starts) {
        // Reads the spans for a channel with the given name, tvg id and shift. When starts is
        // given, each span's start is checked against it by index, so starts needs at least as
        // many entries as there are spans.
        List<ProgramSpan> spans = EpgRepository.getInstance(RuntimeEnvironment.getApplication())
                .getPrograms(new ChannelInfo(name, tvgId, name, shift), 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < spans.size(); i++) {
            titles.add(spans.get(i).title);
            if (starts != null)
                assertEquals(spans.get(i).title, starts[i], spans.get(i).start);
        }
        return titles;
    }

    @Test
    public void readsGzipZipAndJtvSources() throws Exception {
        // The gzip stream has to be closed before gz is read, which the try block does.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write(xmltv("gz.one", "Gz", "Gz Before", "Gz Now").getBytes(StandardCharsets.UTF_8));
        }
        File gzFile = file(".xml.gz", gz.toByteArray());
        File zipFile = file(".zip", zip(new String[]{"guide.xml"},
                xmltv("zipped", "Zipped", "Zip Now").getBytes(StandardCharsets.UTF_8)));

        // JTV: the .ndx holds the count, then per programme 2 bytes, a FILETIME and the title's
        // offset in the .pdt; a .pdt title is its length and bytes. The last start only ends the one before.
        String[] titles = {"Утро", "Вечер", "End"};
        Charset[] charsets = {StandardCharsets.UTF_8, Charset.forName("windows-1251"), StandardCharsets.UTF_8};
        // Two bytes for the count, then 12 per programme: 2 unused bytes, an 8-byte FILETIME and a
        // 2-byte .pdt offset, all little-endian.
        ByteBuffer ndx = ByteBuffer.allocate(2 + 12 * 3).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer pdt = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        // The .pdt starts with its text header, so the first title's offset is the header's
        // length, not 0.
        pdt.put("JTV 3.x TV Program Data\n\n\n".getBytes(StandardCharsets.US_ASCII));
        ndx.putShort((short) 3);
        for (int i = 0; i < 3; i++) {
            // Adding 11644473600000 moves Unix milliseconds to the FILETIME epoch, and multiplying
            // by 10000 turns them into 100-nanosecond ticks. The three starts fall an hour before,
            // at and an hour after the current hour.
            ndx.putShort((short) 0).putLong((hour + (i - 1) * HOUR + 11644473600000L) * 10000).putShort((short) pdt.position());
            // The second title is encoded as windows-1251 and the others as UTF-8, and both must
            // read back as written.
            byte[] title = titles[i].getBytes(charsets[i]);
            pdt.putShort((short) title.length).put(title);
        }
        // The pair is named after the channel, and that playlist entry has no tvg-id, so Jtv
        // Channel is matched by name.
        File jtvFile = file(".zip", zip(new String[]{"Jtv Channel.pdt", "Jtv Channel.ndx"},
                java.util.Arrays.copyOf(pdt.array(), pdt.position()), ndx.array()));

        long writeThreads = writeThreads();
        // The two url-tvg sources give two imports; the JTV zip is not in the header and is added
        // later as a tvg_sources row.
        List<WorkInfo> infos = load("#EXTM3U url-tvg=\"" + gzFile.toURI() + "," + zipFile.toURI() + "\"\n"
                + "#EXTINF:-1 tvg-id=\"gz.one\",Gz One\nhttp://a/1\n"
                + "#EXTINF:-1 tvg-id=\"zipped\",Zipped\nhttp://a/2\n"
                + "#EXTINF:-1,Jtv Channel\nhttp://a/3\n");
        assertEquals(2, infos.size());
        // The zip's own write queue and its guide's both end with the import.
        assertEquals(writeThreads, writeThreads());

        // A source of the tvg_sources table (one for every playlist) is imported once it is added.
        ContentValues source = new ContentValues();
        source.put("url", jtvFile.toURI().toString());
        source.put("type", 2);
        source.put("enabled", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Utils.providerUris.tvgSourcesUri(), source);
        // Waits again, for up to 100 rounds, until a third import appears for the new source; all
        // three must succeed.
        for (int i = 0; i < 100 && infos.size() < 3; i++)
            infos = EpgTest.awaitImports();
        for (WorkInfo info : infos)
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());

        // Gz has two programmes an hour apart, and Zip's single title starts an hour before the
        // current hour. JTV yields two programmes because its third start only ends the second.
        assertEquals(java.util.Arrays.asList("Gz Before", "Gz Now"),
                programmes("Gz One", "gz.one", 0, new long[]{hour - HOUR, hour}));
        assertEquals(java.util.Arrays.asList("Zip Now"), programmes("Zipped", "zipped", 0, new long[]{hour - HOUR}));
        assertEquals(java.util.Arrays.asList("Утро", "Вечер"),
                programmes("Jtv Channel", null, 0, new long[]{hour - HOUR, hour}));
    }

    static long writeThreads() {
        // Counts live threads named TvgDatabaseHelper-thread; comparing counts before and after an
        // import shows whether a write thread outlived it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("TvgDatabaseHelper-thread")).count();
    }

    @Test
    public void importMatchesOnlyChannelsOfCurrentPlaylistAtUpdaterClock() throws Exception {
        // A first playlist with channel two is loaded, then load() makes a second playlist with
        // channel one current. The XMLTV holds both channels, yet only one gets programmes.
        PlaylistLoadTest.load(PlaylistLoadTest.store(ChannelsScreenTest.m3u(
                "#EXTM3U\n#EXTINF:-1 tvg-id=\"two\",Two\nhttp://a/2\n")), true);
        // Joins two XMLTV documents into one: the first loses its closing tag, and substring(4)
        // drops the second's opening <tv>.
        String xml = xmltv("one", "One", "Before", "Now").replace("</tv>", "")
                + xmltv("two", "Two", "Other").substring(4);
        List<WorkInfo> infos = load("#EXTM3U url-tvg=\"" + file(".xml", xml.getBytes(StandardCharsets.UTF_8)).toURI()
                + "\"\n#EXTINF:-1 tvg-id=\"one\",One\nhttp://a/1\n");
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
        assertEquals(java.util.Arrays.asList("Before", "Now"), programmes("One", "one", 0, null));
        assertEquals(new ArrayList<String>(), programmes("Two", "two", 0, null));

        // The row updater reads the programme at its own clock's time.
        java.lang.reflect.Constructor<ProgramSchedule> schedule =
                ProgramSchedule.class.getDeclaredConstructor(app.core.epg.ChannelKey.class);
        // ProgramSchedule's ChannelKey constructor is not accessible from here, so it is opened by
        // reflection.
        schedule.setAccessible(true);
        ProgramSchedule one = schedule.newInstance(new ChannelInfo("One", "one", "One", 0));
        // The updater's clock returns HOUR / 2 before the current hour, which falls inside
        // "Before" (hour - HOUR to hour) rather than "Now". running is set before run() is called.
        ProgramUpdater updater = new ProgramUpdater(RuntimeEnvironment.getApplication(),
                new android.os.Handler(android.os.Looper.getMainLooper()), () -> hour - HOUR / 2, () -> { });
        updater.schedules = new ProgramSchedule[]{one};
        updater.running.set(true);
        updater.run();
        assertEquals("Before", one.getCurrent().title);
    }

    @Test
    public void scheduleEntriesEndAtTheNextStart() {
        List<ProgramItem> items = new ArrayList<>();
        // Starts 0, 100 and 200 give two items, each ending where the next starts; the last start
        // only ends the second item, so its end is 200.
        new ScheduleBase(new long[]{0, 100, 200}) {
            @Override
            public String readTitle(int index) {
                return "T" + index;
            }
        }.addPrograms(items, new M3uChannel(0, null, null, null, null, "one", 0, null, false, null), -1, -1);
        assertEquals(2, items.size());
        assertEquals(200, items.get(1).end);
    }

    static String programme(String channel, long start, String zone, String title) {
        // Each programme lasts exactly one HOUR.
        return EpgTest.programme(channel, start, start + HOUR, zone, title);
    }

    @Test
    public void matchesChannelsByIdNameAndTimeShift() throws Exception {
        // Ids and names differ from the playlist's: One-Ch against tvg-id one_ch, Second against
        // Second HD, and THIRD against tvg-name third. The zones +02:00, -01:30 and none all still
        // expect a start of hour.
        String xml = "<tv><channel id=\"One-Ch\"><display-name>Один</display-name></channel>"
                + "<channel id=\"x2\"><display-name>Second</display-name></channel>"
                + "<channel id=\"x3\"><display-name>THIRD</display-name></channel>"
                + programme("One-Ch", hour, "+02:00", "A") + programme("x2", hour, "-01:30", "B")
                // Of several titles, the one in the device's language.
                + programme("x3", hour, null, "C").replace("<title>C</title>",
                        "<title lang=\"uk\">В</title><title lang=\"en\">C</title><title lang=\"de\">Z</title>") + "</tv>";
        // The fourth entry repeats one_ch with tvg-shift 2, so its programme appears two HOURs
        // later.
        List<WorkInfo> infos = load("#EXTM3U url-tvg=\"" + file(".xml", xml.getBytes(StandardCharsets.UTF_8)).toURI() + "\"\n"
                + "#EXTINF:-1 tvg-id=\"one_ch\",Первый\nhttp://a/1\n"
                + "#EXTINF:-1,Second HD\nhttp://a/2\n"
                + "#EXTINF:-1 tvg-name=\"third\",Другой\nhttp://a/3\n"
                + "#EXTINF:-1 tvg-id=\"one_ch\" tvg-shift=\"2\",Первый +2\nhttp://a/4\n");
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());

        assertEquals(java.util.Arrays.asList("A"), programmes("Первый", "one_ch", 0, new long[]{hour}));
        assertEquals(java.util.Arrays.asList("B"), programmes("Second HD", null, 0, new long[]{hour}));
        // The third channel is looked up by its tvg-name, third, because its display name Другой
        // matches nothing. Of its three titles, the test expects the en one, C.
        List<ProgramSpan> third = EpgRepository.getInstance(RuntimeEnvironment.getApplication())
                .getPrograms(new ChannelInfo("Другой", null, "third", 0), 0);
        assertEquals("C", third.get(0).title);
        assertEquals(hour, third.get(0).start);
        assertEquals(java.util.Arrays.asList("A"), programmes("Первый +2", "one_ch", 2, new long[]{hour + 2 * HOUR}));

        // The global shift of the settings adds to the channel's.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("global_epg_time_shift", 1).commit();
        assertEquals(java.util.Arrays.asList("A"), programmes("Первый +2", "one_ch", 2, new long[]{hour + 3 * HOUR}));
    }

    /** Waits for the import of url that is not previous, idling the main looper. */
    static WorkInfo awaitImport(long playlistId, String url, java.util.UUID previous) throws Exception {
        // Polls for up to 200 rounds, idling the main looper and sleeping 20 ms each time. It
        // looks for a finished run of the unique work named importTvg|playlistId|url whose id
        // differs from previous; a failed run also counts as finished.
        for (int i = 0; i < 200; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            for (WorkInfo info : androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork("importTvg|" + playlistId + "|" + url).get())
                if (!info.getId().equals(previous) && info.getState().isFinished())
                    return info;
            Thread.sleep(20);
        }
        throw new AssertionError("import of " + url + " did not finish");
    }

    @Test
    public void sourceReloadsOnlyWhenNewerAndReportsErrors() throws Exception {
        // served holds the Last-Modified value and the body the server returns; changing them
        // later makes the source newer.
        final String[] served = {"Mon, 01 Jan 2024 00:00:00 GMT", xmltv("one", "One", "Old")};
        final java.util.concurrent.atomic.AtomicInteger notModified = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 404 for any path but /epg.xml and 304 when If-Modified-Since equals the current
        // Last-Modified value; otherwise it answers 200 with the body and that header. notModified
        // counts the 304 answers.
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/epg.xml")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (served[0].equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                notModified.incrementAndGet();
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = served[1].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Last-Modified", served[0]);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String url = base + "/epg.xml";
            String missing = base + "/missing.xml";
            load("#EXTM3U url-tvg=\"" + url + "," + missing + "\"\n#EXTINF:-1 tvg-id=\"one\",One\nhttp://a/1\n");
            Context app = RuntimeEnvironment.getApplication();
            long playlistId = PlaylistPrefs.getInstance(app).getActivePlaylists()[0].id;
            WorkInfo first = awaitImport(playlistId, url, null);
            assertEquals(WorkInfo.State.SUCCEEDED, first.getState());
            // missing.xml gets a 404, so its import fails while the other one succeeds.
            assertEquals(WorkInfo.State.FAILED, awaitImport(playlistId, missing, null).getState());

            // The merged report names the failed source.
            androidx.lifecycle.LiveData<app.playlist.loader.WorkReport> report =
                    ru.bellevio.android.iptv.common.loader.ImportService.getInstance(app).observeImportState();
            // Observing forever keeps the LiveData active, so it computes a value while the test
            // waits for it.
            report.observeForever(value -> { });
            idleUntil(100, () -> report.getValue() != null);
            assertEquals(WorkInfo.State.FAILED, report.getValue().states.get(missing).state);
            assertEquals(WorkInfo.State.SUCCEEDED, report.getValue().states.get(url).state);
            assertEquals(java.util.Arrays.asList("Old"), programmes("One", "one", 0, null));

            // Not modified since: the server answers 304 and the programmes are not written again.
            List<Long> ids = programmeIds();
            // The repeated import sends If-Modified-Since; the single 304 and the unchanged row
            // ids show that nothing was rewritten.
            ru.bellevio.android.iptv.common.loader.ImportService.getInstance(app).enqueueTvgImport(playlistId, url, true);
            WorkInfo second = awaitImport(playlistId, url, first.getId());
            assertEquals(WorkInfo.State.SUCCEEDED, second.getState());
            assertEquals(1, notModified.get());
            assertEquals(ids, programmeIds());

            // A newer file replaces them.
            served[0] = "Tue, 02 Jan 2024 00:00:00 GMT";
            served[1] = xmltv("one", "One", "New");
            ru.bellevio.android.iptv.common.loader.ImportService.getInstance(app).enqueueTvgImport(playlistId, url, true);
            assertEquals(WorkInfo.State.SUCCEEDED, awaitImport(playlistId, url, second.getId()).getState());
            assertEquals(java.util.Arrays.asList("New"), programmes("One", "one", 0, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void channelIdFutureReachesEveryReader() throws Exception {
        // Two readers wait for a new channel's id; both get it.
        app.future.SettableFuture<Long> id = new app.future.SettableFuture<>();
        // Each reader stores its result in its own slot; an interrupted reader leaves its slot
        // null.
        Long[] got = new Long[2];
        Thread[] readers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            readers[i] = new Thread(() -> {
                try {
                    got[n] = id.get();
                } catch (InterruptedException ignored) {
                }
            });
            // Daemon threads, so a reader that never wakes doesn't keep the JVM running.
            readers[i].setDaemon(true);
            readers[i].start();
        }
        // Both readers must be blocked in get() before complete is called, so the test covers
        // waking waiters rather than reading a value that is already done.
        idleUntil(() -> readers[0].getState() == Thread.State.WAITING && readers[1].getState() == Thread.State.WAITING);
        id.complete(7L);
        for (Thread reader : readers) {
            // Each join waits at most 5000 ms; a reader still waiting leaves its slot null, and
            // the assert fails.
            reader.join(5000);
        }
        assertEquals("[7, 7]", java.util.Arrays.toString(got));

        // Completing with null ends the wait too.
        app.future.SettableFuture<Long> none = new app.future.SettableFuture<>();
        // A null completion still counts as done, so the bounded get returns null instead of
        // timing out.
        none.complete(null);
        assertEquals(null, none.get(1, java.util.concurrent.TimeUnit.SECONDS));
    }
}
