package app.core.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.util.Pair;

import app.core.util.MainThread;
import app.core.factory.Utils;
import app.core.epg.ChannelKey;
import app.core.epg.ProgramSpan;
import app.epg.sync.EpgRepository;
import app.tvg.database.ChannelUris;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates programs and progress of the schedules and reschedules itself for the next program start.
 */
public class ProgramUpdater extends ContextHolder implements Runnable {

    public final AtomicBoolean running = new AtomicBoolean();
    final Handler handler;
    private final Runnable callback;
    public volatile ProgramSchedule[] schedules;
    private final UpdateScheduler.TimeSource timeSource;

    public ProgramUpdater(Context context, Handler handler, UpdateScheduler.TimeSource timeSource, Runnable callback) {
        super(context);
        this.handler = handler;
        this.timeSource = timeSource;
        this.callback = callback;
    }

    /**
     * Updates progress of all schedules and fetches programs from the database for the outdated ones,
     * in batches of channels with the same time shift.
     *
     * After the update finishes it calls callback to notify observers.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (!running.get())
            return;

        // Reads the volatile array once so one pass works on a single snapshot.
        ProgramSchedule[] arr = schedules;
        long now = timeSource.getCurrentTime();

        // Collect links from channels to the schedules. Some of the schedules may not have channels assigned.

        long nextUpdate = Long.MAX_VALUE;
        Map<ChannelKey, ProgramSchedule> channelSchedules = new LinkedHashMap<>();
        for (ProgramSchedule schedule : arr) {
            schedule.updateProgress(now);
            // Schedules without a channel are cleared and marked up to date. Up-to-date schedules
            // only add their next start time to the reschedule time.
            if (schedule.outdated) {
                if (schedule.channel != null)
                    channelSchedules.put(schedule.channel, schedule);
                else
                    schedule.updatePrograms(null, null);
            } else {
                nextUpdate = Math.min(nextUpdate, schedule.getNextStartTime());
            }
        }

        // Get programs for channels, map it to channel schedules.

        if (!channelSchedules.isEmpty()) {
            now = timeSource.getCurrentTime();
            Collection<ChannelKey> channels = channelSchedules.keySet();
            EpgRepository repository = EpgRepository.getInstance(context);
            if (now <= 0)
                throw new IllegalArgumentException("Invalid time");

            Map<ChannelKey, Pair<ProgramSpan, ProgramSpan>> map = new HashMap<>();

            // Channels grouped by their time shift
            Multimap byShift = ArrayListMultimap.create();
            for (ChannelKey channel : channels)
                byShift.put(repository.getTimeShiftMillis(channel), channel);

            for (Map.Entry entry : (Set<Map.Entry>) byShift.asMap().entrySet()) {
                Collection<ChannelKey> sameShift = (Collection<ChannelKey>) entry.getValue();
                long shift = (Long) entry.getKey();
                Multimap byId = ArrayListMultimap.create(sameShift.size(), 1);
                for (ChannelKey channel : sameShift) {
                    Long id = repository.resolveChannelId(channel);
                    if (id != null)
                        byId.put(id, channel);
                }
                if (byId.isEmpty())
                    continue;

                // For example, now = 10,000,000 ms and shift = 3,600,000 gives 6,400,000 as the
                // query time.
                String shiftedTime = String.valueOf(now - shift);
                ArrayList ids = new ArrayList<>(byId.keySet());
                int i = 0;
                while (i < ids.size()) {
                    // The first argument is the time, the rest are channel ids
                    int count = Math.min(ids.size() - i + 1, 990);
                    String[] args = new String[count];
                    args[0] = shiftedTime;
                    for (int j = 1; j < count; j++, i++)
                        args[j] = ((Long) ids.get(i)).toString();

                    Map<ChannelKey, ProgramSpan> current = Collections.emptyMap();
                    Cursor cursor = null;
                    try {
                        // Both queries reuse args, so the time placeholder must stay first in each
                        // selection.
                        cursor = repository.resolver.query(Utils.getProgramsUri(),
                                new String[]{"channel_id", "start_time", "end_time", "title", "_id"},
                                "? BETWEEN start_time AND end_time AND channel_id IN ("
                                        + Utils.makePlaceholders(count - 1) + ")",
                                args, null);
                        if (cursor != null && cursor.getCount() != 0)
                            current = repository.readPrograms(shift, byId, cursor);
                    } catch (Exception e) {
                        // The current programs of this batch stay empty
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    // Runs on the same args for upcoming programs, ordered by start. If this query
                    // fails, the batch is not merged, so its current programs are dropped too.
                    try {
                        Uri uri = ChannelUris.getBaseUri().buildUpon().appendPath("programs_group").build();
                        cursor = repository.resolver.query(uri,
                                new String[]{"channel_id", "start_time", "end_time", "title", "_id"},
                                "start_time > ? AND channel_id IN (" + Utils.makePlaceholders(count - 1) + ")",
                                args, "start_time");
                        Map<ChannelKey, ProgramSpan> next = Collections.emptyMap();
                        if (cursor != null && cursor.getCount() != 0)
                            next = repository.readPrograms(shift, byId, cursor);
                        repository.combinePrograms(map, current, next);
                    } catch (Exception e) {
                        // The batch is skipped
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }

            now = timeSource.getCurrentTime();
            for (Map.Entry<ChannelKey, Pair<ProgramSpan, ProgramSpan>> channel : map.entrySet()) {
                // remove leaves only channels without programs in channelSchedules for the
                // clearing loop below.
                ProgramSchedule schedule = channelSchedules.remove(channel.getKey());
                if (schedule == null) {
                    continue;
                }

                Pair<ProgramSpan, ProgramSpan> value = channel.getValue();
                schedule.updatePrograms(value.first, value.second);
                schedule.updateProgress(now);
                nextUpdate = Math.min(nextUpdate, schedule.getNextStartTime());
            }

            // At this point map contains only schedules without programs.
            for (ProgramSchedule schedule : channelSchedules.values())
                schedule.updatePrograms(null, null);
        }

        // Notifies observers.
        MainThread.runOnMainThread(callback);

        if (nextUpdate != Long.MAX_VALUE) {
            // Converts the wall-clock target to the uptime base that postAtTime uses. A past
            // target gives a negative delay and runs as soon as possible.
            long delay = nextUpdate - timeSource.getCurrentTime();
            long uptime = SystemClock.uptimeMillis() + delay;

            // A thread-safe check just in case the updater was stopped during the update.
            // Avoids situation when the updated is not running and at the same time task is posted.
            if (running.get())
                handler.postAtTime(this, uptime);
        } else {
            // No schedule has a next program, so the updater stops. run returns early until
            // running is set again.
            running.set(false);
        }
    }

}
