/*
 * A channel schedule that picks its current and next program from its program list, and notifies
 * registered observers on the main thread whenever the current program changes to a different
 * object.
 */
package app.core.settings;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.core.epg.ChannelKey;
import app.core.epg.ProgramSpan;
import app.core.util.MainThread;

import java.util.ArrayList;
import java.util.List;

public class ProgramLiveData extends ProgramSchedule {
    public final List<ProgramSpan> programs;
    public List<Observer<ProgramSpan>> observers = new ArrayList<>();

    public ProgramLiveData(ChannelKey key, List<ProgramSpan> programs) {
        super(key);
        this.programs = programs;
    }

    @Override
    public void setPrograms(@Nullable ProgramSpan current, @Nullable ProgramSpan next) {
        ProgramSpan oldCurrent = getCurrent();

        this.current = current;
        this.next = next;

        if ((oldCurrent != current) && !observers.isEmpty()) {
            MainThread.runOnMainThread(new ObserverNotifier(this));
        }
    }

    @Override
    public void updateProgress(long now) {
        ProgramSpan currentProgram = getCurrent();

        super.updateProgress(now);

        // Rescans only when no program is current or the current one is marked outdated. The scan
        // takes the first program with start at or before now and end at or after now as current
        // and the element after it as next; if none is current, next is the first later-starting
        // program in list order.
        if (currentProgram != null && !outdated) return;

        // Find the program running now and the one after it
        ProgramSpan newCurrent = null;
        ProgramSpan newFuture = null;
        for (int i = 0; i < programs.size(); i++) {
            ProgramSpan program = programs.get(i);
            if (program.start > now) {
                if (newFuture == null) {
                    newFuture = program;
                }
            } else if (program.end >= now) {
                newCurrent = program;
                i++;
                newFuture = i < programs.size() ? programs.get(i) : null;
                break;
            }
        }

        updatePrograms(newCurrent, newFuture);
        super.updateProgress(now);
    }
}
