package app.core.settings;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stamps the current time on the fragment, then rebinds every day page so rows are drawn against
 * the new "now".
 */
public class AdapterRefreshTask implements Runnable {
   public final TvguideFragment fragment;

   @Override
   public void run() {
      TvguideFragment guide = this.fragment;
      guide.now = System.currentTimeMillis();
      TvguideFragment.DayPagerAdapter adapter = guide.pagerAdapter;
      int i = 0;

      while(true) {
         TvguideFragment.ProgramAdapter[] programAdapters = adapter.dayAdapters;
         if(i >= programAdapters.length) {
            return;
         }

         RecyclerView.Adapter programAdapter = programAdapters[i];
         // Pages that have not been created yet have no adapter and are skipped.
         if(programAdapter != null) {
            programAdapter.notifyDataSetChanged();
         }

         ++i;
      }
   }

   public AdapterRefreshTask(TvguideFragment fragment) {
      this.fragment = fragment;
   }
}
