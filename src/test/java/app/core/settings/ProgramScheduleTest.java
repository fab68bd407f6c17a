package app.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.core.epg.ChannelInfo;
import app.core.epg.ProgramSpan;

/**
 * The current programme of a channel row as time passes (ProgramUpdater reads these schedules).
 */
public class ProgramScheduleTest {

    @Test
    public void scheduleFollowsTimeThroughGapsAndProgrammes() {
        ProgramSchedule schedule = new ProgramSchedule(new ChannelInfo("One", "one", "One", 0));
        schedule.updatePrograms(null, new ProgramSpan(2000, 3000, "Next", 1));

        // In a gap the next programme is kept, so the updater wakes when it starts.
        schedule.updateProgress(1000);
        assertNull(schedule.getCurrent());
        assertEquals(2000, schedule.getNextStartTime());

        schedule.updateProgress(2500);
        assertEquals("Next", schedule.getCurrent().title);
        assertEquals(500, schedule.getProgress());
        assertEquals(true, schedule.outdated);

        // Once it has ended and nothing follows, the row shows none.
        schedule.updatePrograms(schedule.getCurrent(), null);
        schedule.updateProgress(3500);
        assertNull(schedule.getCurrent());
        assertEquals(Long.MAX_VALUE, schedule.getNextStartTime());
    }
}
