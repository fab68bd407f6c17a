/*
 * Single-method contract for appending a channel's programs from a start time into a given
 * collection.
 */
package app.epg.schedule;

import app.playlist.ChannelInfo;

import java.util.Collection;

public interface ScheduleSource {
    void addPrograms(Collection<ProgramItem> uncapped, ChannelInfo channel, long startTime, int maxPrograms);
}
