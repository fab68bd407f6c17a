/*
 * Handles a tap on a day row. If that row is not already selected, it shows the day's
 * ProgramAdapter, scrolls to the current program and stores the day in the view model. The tapped
 * view always ends up selected.
 */
package app.core.playback.state;

import android.view.View;

public class DayClickListener implements View.OnClickListener {
    public final ScheduleFragment.DayAdapter dayAdapter;
    public final ScheduleFragment.ProgramAdapter programAdapter;

    public DayClickListener(ScheduleFragment.DayAdapter dayAdapter,
                     ScheduleFragment.ProgramAdapter adapter) {
        this.dayAdapter = dayAdapter;
        this.programAdapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ScheduleFragment.DayAdapter adapter = dayAdapter;
        if (adapter.selectedView != v) {
            // Clearing attachedList is what lets scrollToCurrentProgram act, because that method
            // returns early while attachedList is set.
            adapter.attachedList = null;
            adapter.fragment.programsList.setAdapter(programAdapter);
            dayAdapter.fragment.programsList.setVisibility(View.VISIBLE);
            adapter.scrollToCurrentProgram(adapter.fragment.programsList);
            if (adapter.selectedView != null)
                adapter.selectedView.setSelected(false);
            adapter.selectedView = v;
            adapter.fragment.viewModel.selectedIndex = programAdapter.day;
            programAdapter.notifyDataSetChanged();
        }
        v.setSelected(true);
    }
}
