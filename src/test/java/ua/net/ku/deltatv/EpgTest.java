/*
 * Drives the EPG path end to end under Robolectric: each test builds an XMLTV guide, serves it
 * from a local HttpServer or a local file, and opens a playlist whose url-tvg points there. It
 * then waits for the importTvg work to finish and inspects the channel row, the schedule screen or
 * the programme details sheet. The helpers walk only the visible view tree (collect, texts, row)
 * and pump the main looper with short real sleeps, so background work can land between idles. The
 * server field is shared by serve and by the blocking-server test, and it is stopped after each
 * test.
 */
package ua.net.ku.deltatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.ResourceIds;
import app.core.image.ColorGenerator;
import app.core.settings.ProgramDetailsDialog;
import app.core.settings.ScheduleFragment;

import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.tvg.ProgramDetails;

/**
 * The EPG as the app joins it: a playlist names its XMLTV source (url-tvg), the import worker
 * fetches it, the channel rows show the current programme, a row opens the channel's schedule and
 * a past programme there plays as catch-up.
 */
public class EpgTest extends AppTest {

    /**
     * One hour in milliseconds. It is used both to space programme times and to round now down to
     * a whole hour.
     */
    static final long HOUR = 3600_000L;

    /**
     * Set by serve or by the download-blocking test. It stays null when a test uses a local file,
     * which is why stopServer checks it.
     */
    HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 stops at once, so a handler still waiting on its latch cannot hold up
        // teardown.
        if (server != null)
            server.stop(0);
    }

    /** Serves body at /epg.xml on this machine. */
    String serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from getAddress
        // when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context is "/", so every path gets the same body; /epg.xml in the returned URL is
        // only a name.
        server.createContext("/", exchange -> {
            // Passing the exact byte count gives the response a fixed length rather than chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/epg.xml";
    }

    /** An XMLTV time with the given zone offset ("+02:00"), or in the local zone for null. */
    static String time(long millis, String zone) {
        // With a zone, the pattern adds a space and Z, so +02:00 yields 14 digits followed by "
        // +0200". Without a zone there is no offset and the JVM default zone is used.
        SimpleDateFormat format = new SimpleDateFormat(zone == null ? "yyyyMMddHHmmss" : "yyyyMMddHHmmss Z", Locale.US);
        // "GMT+02:00" is a fixed-offset zone: the digits show the wall time at that offset, while
        // the instant stays the same.
        if (zone != null)
            format.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        return format.format(new Date(millis));
    }

    /**
     * Channel and title are pasted in without XML escaping, so callers pass plain text only.
     */
    static String programme(String channel, long start, long end, String zone, String title) {
        return "<programme start=\"" + time(start, zone) + "\" stop=\"" + time(end, zone)
                + "\" channel=\"" + channel + "\"><title>" + title + "</title></programme>";
    }

    /**
     * Declares only channel "one"; every playlist in these tests gives its channel tvg-id "one" so
     * the programmes attach to it.
     */
    static String guide(String programmes) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv><channel id=\"one\"><display-name>First</display-name></channel>"
                + programmes + "</tv>";
    }

    /** Past, current and next programme of channel "one", an hour apart around now. */
    static String xmltv(long now) {
        // Rounds to a whole hour since the epoch. For example, now = 5.5 h gives hour = 5 h, so
        // Past runs 3–5 h, Now 5–6 h and Next 6–7 h.
        long hour = now - now % HOUR;
        // Only the past programme gets a desc and two categories, which the catch-up test reads
        // back from the details sheet.
        return guide(programme("one", hour - 2 * HOUR, hour, "+02:00", "Past Show")
                .replace("</title>", "</title><desc>Before</desc><category>News</category><category>Sport</category>")
                + programme("one", hour, hour + HOUR, "+02:00", "Now Show")
                + programme("one", hour + HOUR, hour + 2 * HOUR, "+02:00", "Next Show"));
    }

    /** Idles the main looper until every EPG import has finished. */
    static List<WorkInfo> awaitImports() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> infos = null;
        // The worker runs off the main thread, so this polls up to 1000 times with 20 ms sleeps,
        // about 20 s at most, idling the looper each round so results are delivered.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            infos = workManager.getWorkInfosByTag("importTvg").get();
            // An empty list counts as unfinished, so the loop keeps waiting until the import has
            // been enqueued at all.
            boolean finished = !infos.isEmpty();
            for (WorkInfo info : infos)
                finished &= info.getState().isFinished();
            if (finished)
                break;
            Thread.sleep(20);
        }
        // Returns the last list seen even if the limit ran out, so the callers' state assertions
        // show where the import stopped.
        return infos;
    }

    /**
     * Each round idles the main looper once and then sleeps 20 ms, giving other threads time
     * between idles.
     */
    static void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void collect(View view, Class<?> type, List<View> out) {
        // An invisible view is skipped together with its whole subtree, so hidden rows and sheets
        // contribute no matches.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (type.isInstance(view))
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    /**
     * Collects the text of each visible TextView in depth-first order. The same list doubles as an
     * assertion message showing what was on screen.
     */
    static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (View view : views)
            texts.add(((TextView) view).getText().toString());
        return texts;
    }

    @Test
    public void playlistSourceImportShowsCurrentProgrammeInRow() throws Exception {
        // Truncated to whole seconds because XMLTV times have no milliseconds; the expected
        // progress below is computed from this same value.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The programme starts one minute before now and ends two minutes after, 180 000 ms in
        // all.
        String epg = serve(guide(programme("one", now - 60_000, now + 120_000, "+02:00", "Now Show"))
                .getBytes(StandardCharsets.UTF_8));
        ChannelsActivity activity = ChannelsScreenTest.open(ChannelsScreenTest.m3u(
                "#EXTM3U url-tvg=\"" + epg + "\"\n#EXTINF:-1 tvg-id=\"one\",One\nhttp://a/1\n"));

        assertEquals(WorkInfo.State.SUCCEEDED, awaitImports().get(0).getState());
        View row = null;
        // The row is bound only after the imported data reaches the list, so this retries up to
        // 100 rounds. The parent of the matching description view is taken as the row.
        for (int i = 0; i < 100 && row == null; i++) {
            idle(1);
            List<View> views = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), TextView.class, views);
            for (View view : views)
                if (view.getId() == ResourceIds.description && "Now Show".equals(((TextView) view).getText().toString()))
                    row = (View) view.getParent();
        }
        assertTrue(texts(activity.getWindow().getDecorView()).toString(), row != null);
        ProgressBar progress = ((View) row.getParent()).findViewById(ResourceIds.progress);
        int shown = progress.getProgress();
        // Progress is elapsed over duration on a 0–1000 scale. About 60 000 of 180 000 ms have
        // passed at the start, giving about 333, plus whatever time the test has taken. The delta
        // of 30, about 5.4 s of programme time, absorbs the gap between reading the clock and
        // drawing the bar.
        assertEquals((System.currentTimeMillis() - now + 60_000) * 1000 / 180_000, shown, 30);

        // The rows are redrawn every 10 s, so the bar moves on as time passes.
        Thread.sleep(500);
        // The 500 ms real sleep is about 2.8 units of the 0–1000 scale, so the bar has moved on by
        // the time the looper reaches the 10 s redraw.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(shown + " -> " + progress.getProgress(), progress.getProgress() > shown);
    }

    /** The main screen on a playlist whose one channel has an archive and a local XMLTV file. */
    static ChannelsActivity openWithEpg(String epg, String channelAttributes) throws Exception {
        // The guide goes into a file whose URI becomes url-tvg, so the import reads it without a
        // server.
        File xml = EpgImportTest.file(".xml", epg.getBytes(StandardCharsets.UTF_8));
        // channelAttributes are placed after tvg-id on the EXTINF line; for example, catch-up or
        // shift settings for the one channel.
        ChannelsActivity activity = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U url-tvg=\""
                + xml.toURI() + "\"\n#EXTINF:-1 tvg-id=\"one\" " + channelAttributes + ",One\nhttp://a/1\n"));
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImports().get(0).getState());
        return activity;
    }

    /** The row's "more" button opens the channel's schedule. */
    static ScheduleActivity openSchedule(ChannelsActivity channels, String title) throws Exception {
        Intent intent = null;
        // Each round clicks every visible more button until the shadow records a started activity,
        // up to 100 rounds, because rows may not be bound yet.
        for (int i = 0; i < 100 && intent == null; i++) {
            idle(1);
            List<View> buttons = new ArrayList<>();
            collect(channels.getWindow().getDecorView(), View.class, buttons);
            for (View view : buttons)
                if (view.getId() == ResourceIds.more_button)
                    view.performClick();
            intent = shadowOf(channels).getNextStartedActivity();
        }
        assertTrue(texts(channels.getWindow().getDecorView()).toString(), intent != null);
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        // The shadow only records the start, so the schedule activity is built here from the same
        // intent.
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        // The schedule loads its programmes asynchronously, so the caller's title must appear
        // before the screen is returned.
        idleUntil(200, () -> texts(schedule.getWindow().getDecorView()).contains(title));
        return schedule;
    }

    /**
     * Finds the TextView whose text equals title and climbs to the view directly under a
     * RecyclerView, the whole list item. This lets findViewById and performClick act on the row
     * rather than on its label.
     */
    static View row(View root, String title) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (View view : views)
            if (title.equals(((TextView) view).getText().toString())) {
                while (!(view.getParent() instanceof RecyclerView))
                    view = (View) view.getParent();
                return view;
            }
        // Fails with the visible texts, so a missing title shows what was listed instead.
        throw new AssertionError(title + " not in " + texts(root));
    }

    @Test
    public void scheduleScreenShowsChannelDay() throws Exception {
        long now = System.currentTimeMillis();
        ScheduleActivity schedule = openSchedule(openWithEpg(xmltv(now), ""), "Now Show");
        List<String> texts = texts(schedule.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("One"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Past Show", "Now Show", "Next Show")));
        // Only the programme airing now shows its progress bar; the past one must have it GONE.
        ProgressBar progress = row(schedule.getWindow().getDecorView(), "Now Show").findViewById(ResourceIds.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, row(schedule.getWindow().getDecorView(), "Past Show")
                .findViewById(ResourceIds.progress).getVisibility());
    }

    @Test
    public void scheduleReloadRebuildsOpenPagesAndEndsItsTimerAtDestroy() throws Exception {
        long now = System.currentTimeMillis();
        long hour = now - now % HOUR;
        ScheduleActivity schedule = openSchedule(openWithEpg(xmltv(now), ""), "Now Show");
        // Inserts an extra programme straight into the provider, 10 to 20 minutes past the current
        // hour (HOUR / 6 and HOUR / 3). It borrows channel_id from the imported Now Show row so it
        // belongs to the same channel.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("channel_id", rows(app.core.factory.Utils.getProgramsUri(), new String[]{"channel_id"},
                "title=?", null, "Now Show").get(0));
        row.put("start_time", hour + HOUR / 6);
        row.put("end_time", hour + HOUR / 3);
        row.put("title", "Extra Show");
        schedule.getContentResolver().bulkInsert(app.core.factory.Utils.getProgramsUri(), new android.content.ContentValues[]{row});
        // The new title must appear while the screen stays open, and Next Show must still be
        // listed after the page is rebuilt.
        idleUntil(200, () -> texts(schedule.getWindow().getDecorView()).contains("Extra Show"));
        assertTrue(texts(schedule.getWindow().getDecorView()).toString(),
                texts(schedule.getWindow().getDecorView()).containsAll(Arrays.asList("Extra Show", "Next Show")));

        ScheduleFragment fragment = (ScheduleFragment) schedule.getSupportFragmentManager().findFragmentByTag("single_pane");
        // commitNow removes the fragment synchronously, so its teardown has run before the
        // executor is checked.
        schedule.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertTrue(fragment.refreshExecutor.isShutdown());
    }

    @Test
    public void pastProgrammeDetailsPlayCatchup() throws Exception {
        long now = System.currentTimeMillis();
        // Equals the start of Past Show in xmltv: the whole hour of now, minus two hours.
        long start = now - now % HOUR - 2 * HOUR;
        ScheduleActivity schedule = openSchedule(openWithEpg(xmltv(now),
                "catchup=\"append\" catchup-days=\"3\" catchup-source=\"?utc=${start}&lutc=${now}\""), "Now Show");
        row(schedule.getWindow().getDecorView(), "Past Show").performClick();
        idle(3);
        // The details sheet is a dialog, so it is taken as the latest one shown.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(sheet).toString(), texts(sheet).containsAll(Arrays.asList("Past Show", "Before", "News")));
        // Each category chip has the colour of its name.
        ViewGroup chips = sheet.findViewById(ResourceIds.categories);
        // Only the first two children are checked: the News and Sport chips from xmltv.
        for (int i = 0; i < 2; i++) {
            TextView chip = (TextView) chips.getChildAt(i);
            assertEquals(ColorGenerator.MATERIAL.getColor(chip.getText().toString()),
                    ((android.graphics.drawable.GradientDrawable) chip.getBackground()).getColor().getDefaultColor());
        }
        View play = sheet.findViewById(ResourceIds.schedule_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        idle(2);
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // ${start} becomes the programme start in whole seconds; for example, a start of 7 200 000
        // ms gives utc=7200. lutc is only checked for presence because it depends on the current
        // time.
        assertTrue(intent.getDataString(), intent.getDataString().startsWith("http://a/1?utc=" + start / 1000 + "&lutc="));

        // A programme older than the channel's 3 days has no catch-up.
        ScheduleFragment fragment = (ScheduleFragment) schedule.getSupportFragmentManager().findFragmentByTag("single_pane");
        // Four days before the past programme, which is outside catchup-days="3".
        long old = start - 4 * 24 * HOUR;
        // Built from the fragment's current selection, so the sheet gets the same playlist and
        // channel extras as one opened from a row.
        ProgramDetailsDialog.newInstance(fragment.selection.playlist, fragment.selection.extras,
                new ProgramDetails("Old Show", null, null, old, old + HOUR, null, null))
                .show(fragment.getChildFragmentManager(), "old");
        idle(3);
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Old Show"));
        assertEquals(View.GONE, sheet.findViewById(ResourceIds.schedule_play).getVisibility());
    }

    @Test
    public void scheduleDaysFollowChannelTimeShift() throws Exception {
        // Days begin at 03:00. Shifted by 3 h, a programme at 01:00 tomorrow airs at 04:00, the
        // second day.
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        // Local midnight today; the programme times below are offsets from it.
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        long day = midnight.getTimeInMillis();
        // Both programmes are written at +00:00, which keeps the instants exactly day + 4 h and
        // day + 25 h.
        String epg = guide(programme("one", day + 4 * HOUR, day + 5 * HOUR, "+00:00", "Morning")
                + programme("one", day + 25 * HOUR, day + 26 * HOUR, "+00:00", "Late"));
        ScheduleActivity schedule = openSchedule(openWithEpg(epg, "tvg-shift=\"3\""), "Morning");
        ScheduleFragment fragment = (ScheduleFragment) schedule.getSupportFragmentManager().findFragmentByTag("single_pane");
        // Shifted by 3 h, Morning airs at 07:00 today and Late at 04:00 tomorrow, which makes two
        // day pages. Unshifted, Late would fall before tomorrow's 03:00 start and stay on today's
        // page.
        assertEquals(2, fragment.pagerAdapter.getCount());
        assertTrue(texts(schedule.getWindow().getDecorView()).toString(),
                texts(schedule.getWindow().getDecorView()).contains("Late"));
    }

    @Test
    public void scheduleOpenedDuringImportShowsProgrammesWhenItEnds() throws Exception {
        long now = System.currentTimeMillis();
        final byte[] body = xmltv(now).getBytes(StandardCharsets.UTF_8);
        // Holds the guide download open until the test releases it, so the schedule can be opened
        // mid-import.
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The wait is capped at 20 s. If the handler is interrupted, it returns without
                // sending a response.
                release.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ChannelsActivity channels = ChannelsScreenTest.open(ChannelsScreenTest.m3u("#EXTM3U url-tvg=\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/epg.xml\"\n#EXTINF:-1 tvg-id=\"one\",One\nhttp://a/1\n"));

        // The channel's EPG item, while the guide is still downloading.
        long channelId;
        // The channel row exists once the playlist has loaded, before the guide arrives, so its
        // _id can be read now.
        try (android.database.Cursor cursor = channels.getContentResolver().query(
                app.core.factory.Utils.providerUris.channelsUri(), new String[]{"_id"}, null, null, null)) {
            cursor.moveToFirst();
            channelId = cursor.getLong(0);
        }
        channels.showSchedule(channelId, 1, "One");
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class,
                shadowOf(channels).getNextStartedActivity()).setup().get();
        // About 20 idle rounds of 20 ms each, so the schedule has settled while the download is
        // still blocked.
        idle(20);
        ScheduleFragment fragment = (ScheduleFragment) schedule.getSupportFragmentManager().findFragmentByTag("single_pane");
        // With no programmes yet, the fragment must still be showing its progress indicator.
        assertTrue(fragment.progressVisible);

        // Lets the handler send the guide, which allows the import to finish.
        release.countDown();
        assertEquals(WorkInfo.State.SUCCEEDED, awaitImports().get(0).getState());
        idleUntil(200, () -> texts(schedule.getWindow().getDecorView()).contains("Now Show"));
        assertTrue(texts(schedule.getWindow().getDecorView()).toString(),
                texts(schedule.getWindow().getDecorView()).contains("Now Show"));
    }
}
