/*
 * Refreshes the schedule screen in one pass. It sets the fragment's shared current time from the
 * wall clock, then tells each per-day program adapter in the pager adapter to rebind all of its
 * items.
 */
package app.core.settings;

import androidx.recyclerview.widget.RecyclerView;

public class AdapterRefreshTask implements Runnable {
   public final ScheduleFragment fragment;

   @Override
   public void run() {
      ScheduleFragment guide = this.fragment;
      guide.now = System.currentTimeMillis();
      ScheduleFragment.DayPagerAdapter adapter = guide.pagerAdapter;
      int i = 0;

      while(true) {
         ScheduleFragment.ProgramAdapter[] programAdapters = adapter.dayAdapters;
         // The loop ends once the index passes the array length, so an empty array does nothing.
         if(i >= programAdapters.length) {
            return;
         }

         RecyclerView.Adapter programAdapter = programAdapters[i];
         // Empty slots are skipped.
         if(programAdapter != null) {
            programAdapter.notifyDataSetChanged();
         }

         ++i;
      }
   }

   public AdapterRefreshTask(ScheduleFragment fragment) {
      this.fragment = fragment;
   }
}
