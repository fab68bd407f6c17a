/*
 * Holds a directory, an enabled flag and a string-keyed map of ScheduleSource instances, which
 * starts empty and is filled by callers.
 */
package app.epg.schedule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ScheduleCache {
    public final boolean enabled;
    public final Map<String, ScheduleSource> schedules = new HashMap<>();
    public final File directory;

    public ScheduleCache(File directory, boolean enabled) {
        this.directory = directory;
        this.enabled = enabled;
    }
}
