/*
 * Sets the fragment's lastRefresh to the current time, then calls notifyDataSetChanged on every
 * non-null per-day program adapter so that each row rebinds against the new time.
 */
package app.core.playback.state;

public class RefreshTask implements Runnable {

    public final ScheduleFragment scheduleFragment;

    public RefreshTask(ScheduleFragment scheduleFragment) {
        this.scheduleFragment = scheduleFragment;
    }

    @Override
    public void run() {
        scheduleFragment.lastRefresh = System.currentTimeMillis();
        for (ScheduleFragment.ProgramAdapter adapter : scheduleFragment.dayAdapter.adapters)
            if (adapter != null)
                adapter.notifyDataSetChanged();
    }
}
