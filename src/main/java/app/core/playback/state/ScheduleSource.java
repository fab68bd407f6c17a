/*
 * Pairs a PlayCommand with the ProgramLiveData for its schedule and keeps the command's catch-up
 * options in settings. Observers are added straight to the live data's observer list.
 * updateProgress passes the time on to the live data and returns it.
 */
package app.core.playback.state;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import app.catchup.CatchupParams;
import app.core.epg.ProgramSpan;
import app.core.settings.ProgramLiveData;
import app.playback.model.PlayCommand;

public class ScheduleSource {

    public final PlayCommand command;
    @NonNull
    public final ProgramLiveData liveData;
    public CatchupParams settings;

    public ScheduleSource(PlayCommand command, @NonNull ProgramLiveData liveData) {
        this.command = command;
        this.settings = command.request.catchupOptions;
        this.liveData = liveData;
    }

    public void addObserver(Observer<ProgramSpan> observer) {
        ProgramLiveData data = liveData;
        // A new observer gets the current value at once. Adding one that is already present does
        // nothing, so it is not called twice.
        if (!data.observers.contains(observer)) {
            data.observers.add(observer);
            observer.onChanged(data.getCurrent());
        }
    }

    public void removeObserver(Observer<ProgramSpan> observer) {
        liveData.observers.remove(observer);
    }

    public @NonNull ProgramLiveData updateProgress(long time) {
        ProgramLiveData programLiveData = liveData;

        programLiveData.updateProgress(time);

        return programLiveData;
    }
}
