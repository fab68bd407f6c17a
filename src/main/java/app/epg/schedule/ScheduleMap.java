/*
 * Wraps a string-keyed map of ScheduleSource instances, keeping the caller's map itself.
 */
package app.epg.schedule;

import java.util.Map;

public class ScheduleMap {
    public final Map<String, ScheduleSource> schedules;

    public ScheduleMap(Map<String, ScheduleSource> schedules) {
        this.schedules = schedules;
    }

}
