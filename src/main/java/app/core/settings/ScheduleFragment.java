/*
 * Shows one channel's program guide as a pager with one page per day, each page a list of that
 * day's programs. A loader delivers the schedule into one shared cursor, and every day adapter
 * reads its own slice of rows by moving that cursor first. A repeating task, started on load and
 * on resume and stopped on pause and reset, posts a refresh to the UI thread every ten seconds.
 * Tapping a program opens ProgramDetailsDialog as a child, and its play request returns through
 * onPlayRequested to the player registry.
 */
package app.core.settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.channel.list.ChannelListAdapter;
import app.channel.list.DividerItemDecoration;
import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.ViewPagerFragment;
import app.core.util.TintUtils;
import app.epg.sync.EpgRepository;
import app.epg.sync.ProgramCursor;
import app.player.intent.PlayerRegistry;
import app.playback.model.PlayCommand;
import app.tasks.TaskQueue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.tvg.ProgramDetails;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public class ScheduleFragment extends ViewPagerFragment implements ProgramDetailsDialog.PlayListener {

    public static final String TAG = ScheduleFragment.class.getSimpleName();

    public long playlistId;
    public long channelId;

    public String title;
    /**
     * Channel from the latest load; program taps take its playlist and extras, and it is set
     * before any page exists.
     */
    public ChannelInfo selection;

    public ScheduleLoaderCallbacks loaderCallbacks;

    /**
     * Reference time for progress bars and the initial scroll position; reset to the clock on each
     * load.
     */
    public long now = System.currentTimeMillis();

    public final DayPagerAdapter pagerAdapter = new DayPagerAdapter();
    public final ScheduledExecutorService refreshExecutor = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> refreshTask = null;

    /**
     * Single cursor shared by all day adapters, the scroll logic and click handling; its row is
     * wherever the last move left it.
     */
    public final ProgramCursor schedule = new ProgramCursor();
    public boolean isFirstCreate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        emptyText.setText(getString(StringIds.no_schedule));
        setProgressVisible(true);

        ChannelListAdapter adapter = new ChannelListAdapter(getContext(),
                true, false, null, true);

        // initLoader with id 0 reconnects to an existing loader after a configuration change
        // instead of starting a new load.
        loaderCallbacks = new ScheduleLoaderCallbacks(this, playlistId, channelId, adapter);
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read through an Intent: a "_uri" parcelable becomes its data and is
        // dropped from the extras, the rest are copied as they are; missing ids default to -1.
        Intent intent = new Intent();
        Bundle arguments = getArguments();
        if (arguments != null) {
            Uri data = arguments.getParcelable("_uri");
            if (data != null) intent.setData(data);

            intent.putExtras(arguments);
            intent.removeExtra("_uri");
        }

        playlistId = intent.getLongExtra("playlist_id", -1);
        channelId = intent.getLongExtra("_id", -1);
        title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title != null)
            TaskQueue.getInstance().execute(new StringBuilder("/Schedule/").append(title).toString());

        // A restored fragment skips the jump to today on its first load.
        isFirstCreate = savedInstanceState == null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTask != null) {
            // cancel(false) lets a tick that is already running finish; clearing the field lets
            // startRefresh schedule again on resume.
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh resumes only when a load has produced day pages.
        if (pagerAdapter.dayAdapters.length > 0) startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance has its own executor, so its thread ends with the fragment.
        refreshExecutor.shutdown();
    }

    public class ScheduleLoaderCallbacks extends ProgramLoaderCallbacks {
        public ScheduleLoaderCallbacks(Fragment fragment, long playlistId, long channelId,
                                       ChannelListAdapter channelListAdapter) {
            super(fragment, playlistId, channelId, channelListAdapter);
        }

        @Override
        public void onNoData() {
            schedule.setCursor(null);
            setProgressVisible(false);
            setEmptyVisible(true);
        }

        @Override
        public void onDataLoaded(ChannelInfo channel, Cursor cursor) {
            ScheduleFragment.this.selection = channel;
            schedule.offset = EpgRepository.getInstance(getContext()).getTimeShiftMillis(channel.channel);
            schedule.setCursor(cursor);
            setProgressVisible(false);
            now = System.currentTimeMillis();
            // Day count is the span from first start to last end in days, rounded, plus one: first
            // start Mon 06:00 and last end Wed 05:00 span 47 h, 1.96 rounds to 2, giving 3 pages.
            // The float division keeps the fraction so rounding, not truncation, decides.
            pagerAdapter.setDayCount(getContext(),
                    Math.round((schedule.lastEndTime - schedule.firstStartTime) / (float) DateUtils.DAY_IN_MILLIS) + 1);

            final ViewPager viewPager = ScheduleFragment.this.pager;
            // The adapter, tab link and page listener are attached on the first load only; later
            // loads just rebuild the day pages through setDayCount.
            if (viewPager.getAdapter() == null) {
                viewPager.addOnPageChangeListener(pagerAdapter);
                viewPager.setAdapter(pagerAdapter);
                ScheduleFragment.this.tabs.setupWithViewPager(viewPager);
            }

            if (isFirstCreate) {
                int currentDayIndex = schedule.dayIndexOf(now);
                if (currentDayIndex >= 0)
                    viewPager.setCurrentItem(currentDayIndex);
                // Only the first load jumps to today, so a reload keeps the day being viewed.
                isFirstCreate = false;
            }

            setEmptyVisible(false);
            // Calling this on every load does not stack tasks, since startRefresh returns at once
            // while one is scheduled.
            startRefresh();
        }

        @Override
        public void onDataReset() {
            schedule.setCursor(null);
            // Zero days empties the pager and drops the reference page.
            pagerAdapter.setDayCount(getContext(), 0);
            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
            setProgressVisible(false);
        }

    }

    @Override
    public void onPlayRequested(PlayCommand command) {
        // Called by PlayClickListener through the dialog's listener, which onAttach set to this
        // fragment because the dialog is shown via the child fragment manager.
        PlayerRegistry.INSTANCE.play(requireActivity(), command);
    }

    /**
     * Pager of day pages. currentRecycler is the reference page that other pages align to by time
     * of day; pendingScroll gates alignment so one pager swipe aligns the live pages once, then
     * waits until some list finishes scrolling.
     */
    public class DayPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        public ProgramAdapter[] dayAdapters = {};
        /**
         * Live page lists, kept in step by instantiateItem and destroyItem so alignment reaches
         * every attached page.
         */
        public ArrayList<RecyclerView> recyclers = new ArrayList<>();
        public RecyclerView currentRecycler;
        public boolean pendingScroll;

        public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // When a day list settles, it becomes the reference and alignment is allowed
                // again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    DayPagerAdapter.this.currentRecycler = rv;
                    pendingScroll = false;
                }
            }
        };

        @Override
        public CharSequence getPageTitle(int position) {
            return dayAdapters[position].dayTitle;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // A swipe passes through several pager states; the gate makes only the first of them
            // align the pages.
            if (!pendingScroll) {
                for (RecyclerView recycler : recyclers)
                    scrollToCurrentPosition(recycler);

                pendingScroll = true;
            }
        }

        public void setDayCount(Context context, int count) {
            dayAdapters = new ProgramAdapter[count];
            for (int i = 0; i < dayAdapters.length; i++)
                dayAdapters[i] = new ProgramAdapter(context, i);
            // The reference page's adapter has the old row ranges.
            currentRecycler = null;
            notifyDataSetChanged();
        }

        @Override
        public void onPageSelected(int position) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Context context = getContext();

            ImprovedRecyclerView recycler = new ImprovedRecyclerView(context);
            // The list takes focus only when none of its rows want it.
            recycler.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            recycler.setLayoutManager(new LinearLayoutManager(context));
            recycler.addItemDecoration(new DividerItemDecoration(context, 1));
            recycler.setAdapter(dayAdapters[position]);

            // Aligned as it is built, so a page brought in by swiping opens at the matching time.
            scrollToCurrentPosition(recycler);

            recycler.addOnScrollListener(scrollListener);

            container.addView(recycler, 0);
            recyclers.add(recycler);

            return recycler;
        }

        /**
         * With no reference page, scrolls to the program airing at now, but only when now falls
         * inside this day's range; a result of row 0 scrolls nothing and sets no reference, so
         * another page can still claim it. With a reference, the target is the reference page's
         * first fully visible program moved by the day difference; the reference page itself is
         * not moved here.
         */
        public void scrollToCurrentPosition(RecyclerView recycler) {
            ProgramAdapter adapter = (ProgramAdapter) recycler.getAdapter();
            LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();

            int position;
            if (currentRecycler == null) {
                long currentTime = now;

                // Day bounds are the first row's start and the last row's end; now outside them
                // leaves the list at the top.
                schedule.moveToRow(adapter.startIndex);
                if (currentTime < schedule.getStartTime()) {
                    position = 0;
                } else {
                    schedule.moveToRow(adapter.endIndex - 1);
                    if (currentTime > schedule.getEndTime())
                        position = 0;
                    else {
                        position = adapter.positionForTime(currentTime);
                        if (position < 0) position = 0;
                    }
                }

                if (position > 0) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                    currentRecycler = recycler;
                }
            } else if (recycler != currentRecycler) {
                // Keep the same time of day as the first fully visible program of the last scrolled page
                ProgramAdapter currentAdapter = (ProgramAdapter) currentRecycler.getAdapter();
                int firstVisible = ((LinearLayoutManager) currentRecycler.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();

                int offset = 0;
                if (firstVisible >= 0 && firstVisible < currentAdapter.getItemCount()) {
                    // Called for its move of the shared cursor onto that row, so getStartTime
                    // below reads that program's start.
                    currentAdapter.isItemAvailable(firstVisible);
                    // Example: the reference page is day 2 with a 20:00 program first, this page
                    // is day 4, so the target is that start plus 2 days, 20:00 on day 4.
                    int currentPosition = adapter.positionForTime(
                            (adapter.dayIndex - currentAdapter.dayIndex)
                                    * DateUtils.DAY_IN_MILLIS + schedule.getStartTime());

                    if (currentPosition < 0) position = 0; else position = currentPosition;
                } else {
                    position = 0;
                }

                layoutManager.scrollToPositionWithOffset(position, offset);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            RecyclerView recycler = (RecyclerView) object;
            recycler.removeOnScrollListener(scrollListener);
            container.removeView(recycler);
            recyclers.remove(recycler);
        }

        @Override
        public int getCount() {
            return dayAdapters.length;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages hold the day adapters of an earlier load, so each load rebuilds them all.
            return POSITION_NONE;
        }
    }

    public final void startRefresh() {
        // At most one repeating task: a second call does nothing until pause or reset clears the
        // field.
        if (refreshTask != null) return;

        refreshTask =
                refreshExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new AdapterRefreshTask(ScheduleFragment.this));
                    }

                }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Adapter for one day: cursor rows from startIndex up to but not including endIndex, bounded
     * by the positions findDayPosition gives for this day and the next. Each row read in here
     * first moves the shared cursor.
     */
    public class ProgramAdapter extends RecyclerView.Adapter {
        public final LayoutInflater inflater;
        public final DateFormat timeFormat;

        public final int dayIndex;

        public final int startIndex;
        public final int endIndex;

        public final String dayTitle;

        /**
         * Gives the static view holder a way back to the fragment's cursor, selection and child
         * fragment manager.
         */
        final ScheduleFragment fragment = ScheduleFragment.this;

        public ProgramAdapter(Context context, int dayIndex) {
            // The title date sits half a day past this day's offset from the first start: a first
            // start of Mon 06:00 gives day 1 the time Tue 18:00, so it reads Tuesday.
            this.dayIndex = dayIndex;

            // Use the middle of the day for the title date
            dayTitle = DateUtils.formatDateTime(context,
                    schedule.firstStartTime + dayIndex * DateUtils.DAY_IN_MILLIS + DateUtils.DAY_IN_MILLIS / 2,
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);

            startIndex = schedule.findDayPosition(dayIndex);
            endIndex = schedule.findDayPosition(dayIndex + 1);
            inflater = LayoutInflater.from(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            // Stable ids come from the cursor's row id, so the list can match rows across data
            // changes.
            super.setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            schedule.moveToRow(startIndex + position);
            return schedule.getId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProgramViewHolder(inflater.inflate(LayoutIds.item_schedule, parent, false), this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            schedule.moveToRow(startIndex + position);
            ((ProgramViewHolder) holder).bindTo(schedule, now, timeFormat);
        }

        public final boolean isItemAvailable(int position) {
            return schedule.moveToRow(startIndex + position);
        }

        /**
         * A negative search result is taken as an encoded insertion point, and ~result - 1 is the
         * last row starting before the time: rows 10 to 19, a time between the starts of rows 13
         * and 14, gives ~14, then 13, position 3. A time before row 10 yields row 9 and position
         * -1, which is why callers clamp to 0; a time before all rows returns 0.
         */
        public final int positionForTime(long currentTime) {
            int searchResult = schedule.binarySearchByTime(currentTime, startIndex, endIndex);
            if (searchResult < 0) searchResult = ~searchResult - 1;
            if (searchResult < 0) return 0;

            return searchResult - startIndex;
        }

        @Override
        public int getItemCount() {
            return endIndex - startIndex;
        }

    }

    public static class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView timeView;
        public final TextView titleView;
        public final ProgressBar progressBar;
        public final ProgramAdapter adapter;

        public ProgramViewHolder(View itemView, ProgramAdapter adapter) {
            super(itemView);

            timeView = itemView.findViewById(ResourceIds.time);
            titleView = itemView.findViewById(ResourceIds.title);
            progressBar = itemView.findViewById(ResourceIds.progress);
            TintUtils.tintProgressBar(progressBar);
            progressBar.setMax(1000);

            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }

        /**
         * Reads from wherever the cursor currently is, so callers must move it to the row first,
         * as onBindViewHolder does.
         */
        public void bindTo(ProgramCursor program, long now, DateFormat timeFormat) {
            long startTime = program.getStartTime();
            timeView.setText(timeFormat.format(new Date(startTime)));

            titleView.setText(program.getTitle());

            // The bar shows only while the program airs, start inclusive and end exclusive, filled
            // in thousandths via progressAt.
            if (startTime <= now && program.getEndTime() > now) {
                progressBar.setProgress(program.progressAt(now, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // A holder with no known position reports a negative one and is ignored;
            // isItemAvailable checks the row and moves the cursor onto it, so the reads below
            // describe the tapped program.
            int position = getAdapterPosition();
            if (position >= 0 && adapter.isItemAvailable(position)) {

                ProgramDetails programData = new ProgramDetails(adapter.fragment.schedule.getTitle(),
                        adapter.fragment.schedule.getSubtitle(), adapter.fragment.schedule.getDescription(),
                        adapter.fragment.schedule.getStartTime(), adapter.fragment.schedule.getEndTime(),
                        adapter.fragment.schedule.getIconUrl(), adapter.fragment.schedule.getCategories());

                ChannelInfo selection = adapter.fragment.selection;

                // Shown through the child fragment manager, so the dialog's onAttach takes this
                // fragment as its play listener.
                ProgramDetailsDialog
                        .newInstance(selection.playlist, selection.extras, programData)
                        .show(adapter.fragment.getChildFragmentManager(), "dialog");
            }
        }
    }

}
