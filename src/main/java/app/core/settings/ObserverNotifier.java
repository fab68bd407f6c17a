/*
 * Runnable that reads the current program span of a ProgramLiveData once and passes that same
 * value to each registered observer.
 */
package app.core.settings;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import app.core.epg.ProgramSpan;

public class ObserverNotifier implements Runnable {
    private final ProgramLiveData subject;

    public ObserverNotifier(ProgramLiveData subject) {
        this.subject = subject;
    }

    @Override
    public void run() {
        ProgramSpan span = subject.getCurrent();
        // Iterates over a copy so observers may register or unregister during onChanged.
        List<Observer<ProgramSpan>> observers = new ArrayList<>(subject.observers);

        for (Observer<ProgramSpan> observer : observers)
            observer.onChanged(span);
    }
}
