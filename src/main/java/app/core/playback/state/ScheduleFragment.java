/*
 * Shows a channel's program guide as a list of days and a list of the selected day's programs.
 * Each new GuideViewModel state restarts a loader. The loader's data callback wraps the cursor in
 * a ProgramCursor and passes it to DayAdapter. DayAdapter builds one ProgramAdapter per day, each
 * a row slice [startIndex, endIndex) of that one cursor. Selecting a day puts its slice into the
 * programs list and scrolls to the program airing at lastRefresh. A single-thread timer starts on
 * resume and after each load, and is cancelled on pause or when data goes away. It runs
 * RefreshTask on the UI thread every ten seconds so that progress bars follow the clock.
 */
package app.core.playback.state;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.channel.list.ChannelListAdapter;
import app.channel.list.DividerItemDecoration;
import app.channel.list.RecyclerScroller;
import app.core.settings.ChannelInfo;
import app.core.settings.GuideViewModel;
import app.core.settings.ProgramDetailsDialog;
import app.core.util.TintUtils;
import app.epg.sync.EpgRepository;
import app.epg.sync.ProgramCursor;
import app.playback.model.PlayCommand;
import app.tasks.TaskQueue;
import app.core.LayoutIds;
import app.core.ResourceIds;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.tvg.ProgramDetails;

/**
 * Shows the program schedule of a channel, grouped by day, and
 * periodically refreshes the list.
 **/
public class ScheduleFragment extends Fragment implements ProgramDetailsDialog.PlayListener {

    public static final String TAG = ScheduleFragment.class.getSimpleName();
    public RecyclerView programsList;
    public GuideViewModel viewModel;
    public RecyclerView daysList;
    public DayAdapter dayAdapter;
    /**
     * Reference time for the scroll to the current program, for the progress bars and for picking
     * the first selected day. RefreshTask and onDataLoaded reset it to the current time.
     */
    public long lastRefresh = System.currentTimeMillis();
    /**
     * The worker thread only posts RefreshTask onto the UI thread, so the adapters are never
     * touched off the main thread.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null exactly while a refresh is scheduled. startRefreshTimer checks it to avoid
     * scheduling twice, and every cancellation sets it back to null.
     */
    public ScheduledFuture<?> refreshTask = null;
    public ChannelInfo channelInfo;
    public ScheduleListener listener;
    public String path;

    /**
     * Host callback, taken in onAttach from the parent fragment or else from the activity.
     */
    public interface ScheduleListener {
        void onEvent(PlayCommand playCommand);

        void onScheduleShown();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        View view = inflater.inflate(LayoutIds.fragment_player_schedule, container, false);

        daysList = view.findViewById(ResourceIds.days);
        daysList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        daysList.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(context,
                RecyclerView.VERTICAL);
        daysList.addItemDecoration(decoration);
        // DayAdapter must be created after daysList is assigned, because its scroller field is
        // built from daysList when the adapter is constructed.
        dayAdapter = new DayAdapter();
        daysList.setAdapter(dayAdapter);

        programsList = view.findViewById(ResourceIds.programs);
        programsList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        programsList.setLayoutManager(new LinearLayoutManager(context));
        programsList.addItemDecoration(new DividerItemDecoration(context,
                RecyclerView.VERTICAL));
        // The programs list reports its scroll state to DayAdapter. Once the list settles idle,
        // the automatic scroll to the current program stops overriding the user's position.
        programsList.addOnScrollListener(dayAdapter.scrollListener);
        progressContainer = view.findViewById(ResourceIds.progress_container);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh while the fragment is paused; onResume schedules it again.
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onPlayRequested(PlayCommand playCommand) {
        // Forwards a play request to the host listener. listener is only set between onAttach and
        // onDetach.
        listener.onEvent(playCommand);
    }

    /**
     * Reacts to each new guide state by restarting the program loader for its playlist and
     * channel; a null state is ignored.
     */
    public class ScheduleObserver implements Observer<GuideViewModel.GuideInfo> {

        @Override
        public void onChanged(@Nullable GuideViewModel.GuideInfo guideInfo) {
            if (guideInfo == null)
                return;

            path = guideInfo.title;
            if (path != null)
                TaskQueue.getInstance().execute("/Schedule/" + path);

            // The progress container stays visible until one of the loader callbacks hides it.
            setProgressVisible(true);
            ProgramLoaderCallbacks callbacks =
                    new ProgramLoaderCallbacks(ScheduleFragment.this,
                            guideInfo.playlistId, guideInfo.channelId, channelAdapter);
            // restartLoader discards any previous load under the same id, so only the newest guide
            // state delivers data.
            LoaderManager.getInstance(ScheduleFragment.this).restartLoader(
                    34, null, callbacks);
        }
    }

    public class DayAdapter extends RecyclerView.Adapter
            implements ViewPager.OnPageChangeListener {

        final ScheduleFragment fragment = ScheduleFragment.this;

        /**
         * Empty until setPrograms runs, so the day list starts with no rows.
         */
        public ProgramAdapter[] adapters = new ProgramAdapter[0];

        /**
         * Set once the first ViewPager scroll-state change has scrolled to the current program. It
         * is reset when the programs list goes idle.
         */
        public boolean scrolledToToday;
        public final RecyclerScroller scroller = new RecyclerScroller(daysList);
        /**
         * The programs list that has already been positioned, either by the automatic scroll or by
         * the user. While it is non-null, scrollToCurrentProgram does nothing; DayClickListener
         * clears it when the day changes.
         */
        public RecyclerView attachedList;
        public final RecyclerView.OnScrollListener scrollListener =
                new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(
                    @NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    attachedList = recyclerView;
                    scrolledToToday = false;
                }
            }
        };

        public View selectedView = null;
        public final LayoutInflater inflater =
                LayoutInflater.from(getActivity());

        /**
         * Rebuilds all day adapters from a loaded cursor, or clears them when programs is null. It
         * then scrolls the day list to the selected day.
         */
        public void setPrograms(Context context, ProgramCursor programs) {
            final int totalDays;

            if (programs == null) {
                totalDays = 0;
            }
            else {
                // Counts the days spanned, rounded to the nearest whole day, plus one. A 36-hour
                // span gives round(1.5) + 1 = 3 days; a 30-hour span gives round(1.25) + 1 = 2
                // days.
                totalDays = Math.round((programs.lastEndTime - programs.firstStartTime)
                        / (float)(DateUtils.DAY_IN_MILLIS)) + 1;

                // A day is picked from lastRefresh only when none is selected yet (-1). A choice
                // already held in the view model survives reloads.
                if (viewModel.selectedIndex == -1)
                    viewModel.selectedIndex = programs.dayIndexOf(lastRefresh);
            }

            adapters = new ProgramAdapter[totalDays];

            int todayPosition = -1;

            for (int day = 0; day < adapters.length; ++day) {
                adapters[day] = new ProgramAdapter(context, day, programs);
                // Each adapter's day equals its array index. todayPosition therefore becomes
                // selectedIndex when that index is within range, and stays -1 otherwise.
                if (adapters[day].day == viewModel.selectedIndex)
                    todayPosition = day;
            }

            notifyDataSetChanged();

            // The day list scrolls only when the selected day exists in the new data.
            if (todayPosition != -1)
                scroller.scrollToPosition(todayPosition, true, true);
        }

        @Override
        public int getItemCount() {
            return adapters.length;
        }

        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DayViewHolder dayViewHolder = (DayViewHolder) holder;
            ProgramAdapter programAdapter = adapters[position];
            dayViewHolder.adapter = programAdapter;
            dayViewHolder.titleView.setText(programAdapter.dayLabel);
            DayClickListener clickListener = new DayClickListener(this, programAdapter);
            dayViewHolder.clickListener = clickListener;

            // Binding the selected day replays its click, so the programs list follows the
            // selection after any rebind. Other rows are explicitly deselected because holders are
            // recycled.
            if (dayViewHolder.adapter.day == viewModel.selectedIndex)
                clickListener.onClick(dayViewHolder.itemView);
            else
                dayViewHolder.itemView.setSelected(false);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(LayoutIds.item_player_schedule_day, parent, false);
            TintUtils.setSelectableBackground(view, getContext());
            return new DayViewHolder(view);
        }

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the first state change after a reset scrolls the programs list to the current
            // program. The flag then blocks repeats until the list next goes idle.
            if (!scrolledToToday) {
                scrollToCurrentProgram(programsList);
                scrolledToToday = true;
            }
        }

        /**
         * Scrolls recyclerView so the program airing at lastRefresh is at the top. This only
         * happens if the list holds a ProgramAdapter and has not been positioned yet.
         */
        public void scrollToCurrentProgram(RecyclerView recyclerView) {
            ProgramAdapter adapter = (ProgramAdapter) recyclerView.getAdapter();
            if (adapter == null || attachedList != null)
                return;

            // Scroll only when recyclerView is created and not scrolled yet.
            long lastRefreshMillis = lastRefresh;
            int firstItemOffset = 0;

            ProgramCursor programs = adapter.programs;

            // If current time lies in frame, scroll to the current program.
            programs.moveToRow(adapter.startIndex);
            // The search runs only if lastRefresh falls between the start of the day's first row
            // and the end of its last row; otherwise the offset stays 0.
            if (lastRefreshMillis >= programs.getStartTime()) {

                adapter.programs.moveToRow(adapter.endIndex - 1);
                if (lastRefreshMillis <= programs.getEndTime()) {

                    int idx = programs.binarySearchByTime(lastRefreshMillis,
                            adapter.startIndex, adapter.endIndex);

                    // A negative result is read as the complement of an insertion point and mapped
                    // to the row before it. For example, with startIndex 10, a result of -14 gives
                    // ~(-14) - 1 = 12, so the offset is 2.
                    if (idx < 0) {
                        idx = ~idx - 1;
                    }

                    if (idx < 0)
                        firstItemOffset = 0;
                    else
                        firstItemOffset = idx - adapter.startIndex;

                    if (firstItemOffset < 0)
                        firstItemOffset = 0;
                }
            }
            // An offset of zero needs no scroll, since the first program already heads the list.
            // In that case attachedList is left unset.
            if (firstItemOffset <= 0)
                return;

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null)
                layoutManager.scrollToPositionWithOffset(firstItemOffset, 0);
            // Marking the list as positioned stops later calls from jumping it again.
            attachedList = recyclerView;
        }

        /**
         * Row of the day list. Its click goes to the DayClickListener that onBindViewHolder sets,
         * and that listener is replaced on every bind.
         */
        public class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleView;
            public ProgramAdapter adapter;

            public View.OnClickListener clickListener;

            public DayViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(ResourceIds.title);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                clickListener.onClick(v);
            }
        }
    }

    /**
     * Shows one day of programs as the row range [startIndex, endIndex) of a ProgramCursor shared
     * by all day adapters. Every read first moves that shared cursor to the needed row.
     */
    public class ProgramAdapter extends RecyclerView.Adapter {

        final ScheduleFragment fragment = ScheduleFragment.this;

        public final ProgramCursor programs;
        public final int day;
        public final String dayLabel;
        public final int startIndex;
        public final int endIndex;
        public final LayoutInflater inflater;
        public final DateFormat timeFormat;

        public ProgramAdapter(Context context, int day,
                       ProgramCursor programs) {
            this.programs = programs;
            this.day = day;
            // Labels the day by its midpoint, firstStartTime + (day + 0.5) days; for day 2 that is
            // firstStartTime plus 2.5 days. The label shows an abbreviated weekday and date.
            this.dayLabel = DateUtils.formatDateTime(context,
                    programs.firstStartTime + DateUtils.DAY_IN_MILLIS * day
                            + DateUtils.DAY_IN_MILLIS / 2, DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY |
                            DateUtils.FORMAT_ABBREV_MONTH);
            this.startIndex = programs.findDayPosition(day);
            // The slice ends where the next day begins, so getItemCount is the number of rows that
            // findDayPosition places in this day.
            this.endIndex = programs.findDayPosition(day + 1);
            this.inflater = LayoutInflater.from(context);
            this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            // Stable ids come from the cursor's id column through getItemId.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            programs.moveToRow(startIndex + position);
            return programs.cursor.getLong(programs.idColumn);
        }

        @Override
        public int getItemCount() {
            return endIndex - startIndex;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProgramViewHolder programHolder = (ProgramViewHolder) holder;
            // Moves the shared cursor before binding, since another adapter or a click may have
            // left it on a different row.
            programs.moveToRow(startIndex + position);
            programHolder.bind(programs, lastRefresh, timeFormat);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(LayoutIds.item_player_schedule, parent, false);
            TintUtils.setSelectableBackground(view, getContext());
            return new ProgramViewHolder(view, this);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host is the parent fragment when this fragment is nested, otherwise the activity.
        // Either must implement ScheduleListener, or the cast throws ClassCastException.
        Fragment parent = getParentFragment();
        if (parent != null)
            listener = (ScheduleListener) parent;
        else
            listener = (ScheduleListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoping the view model to the activity keeps selectedIndex and guideState when this
        // fragment is recreated.
        viewModel = ViewModelProviders.of(requireActivity()).get(GuideViewModel.class);

        // With the fragment as lifecycle owner, guide updates are delivered only while the
        // fragment is at least started.
        viewModel.guideState.observe(this, new ScheduleObserver());

        channelAdapter = new ChannelListAdapter(getContext(), true, false, null, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance has its own executor, so its thread ends with the fragment.
        scheduler.shutdown();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Row of a program list. It keeps the adapter it was created for so it can find its cursor row
     * on click.
     */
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
            // This max of 1000 is passed to progressAt in bind as the scale for the progress
            // value.
            progressBar.setMax(1000);
            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }

        void bind(ProgramCursor programs, long now, DateFormat timeFormat) {

            long startTime = programs.getStartTime();
            String timeString = timeFormat.format(new Date(startTime));
            timeView.setText(timeString);
            titleView.setText(programs.getTitle());
            // The bar shows only for the program on air at now: it started at or before now and
            // ends strictly after it.
            if (startTime <= now && programs.getEndTime() > now) {
                progressBar.setProgress(programs.progressAt(now, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // A negative position means the holder is no longer bound to an adapter row, so the
            // click is ignored.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition < 0)
                return;

            ProgramAdapter programAdapter = adapter;
            ProgramCursor programs = programAdapter.programs;
            // Stops if the shared cursor cannot move to the clicked row.
            if (!programs.moveToRow(programAdapter.startIndex + adapterPosition))
                return;

            ProgramDetails details =
                    new ProgramDetails(programs.getTitle(),
                            programs.cursor.getString(programs.subtitleColumn),
                            programs.cursor.getString(programs.descriptionColumn),
                            programs.getStartTime(), programs.getEndTime(),
                            programs.cursor.getString(programs.iconColumn),
                            programs.cursor.getString(programs.categoriesColumn));

            // channelInfo is set in onDataLoaded before setPrograms creates any program rows.
            ChannelInfo info = programAdapter.fragment.channelInfo;
            ProgramDetailsDialog dialog = ProgramDetailsDialog.newInstance(info.playlist, info.extras, details);
            // Showing the dialog through the child fragment manager ties it to this fragment.
            dialog.show(programAdapter.fragment.getChildFragmentManager(), "dialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    /**
     * Schedules a refresh right away, then again ten seconds after each run finishes. Calling it
     * while a task is pending does nothing.
     */
    public final void startRefreshTimer() {
        if (refreshTask != null)
            return;

        refreshTask = scheduler.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                // The worker thread only hops to the UI thread, where RefreshTask updates the
                // adapters.
                FragmentActivity activity = ScheduleFragment.this.requireActivity();
                activity.runOnUiThread(new RefreshTask(ScheduleFragment.this));
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Maps loader results onto the fragment. Data builds the day adapters and starts the timer; no
     * data or a reset clears the lists and stops the timer.
     */
    public class ProgramLoaderCallbacks extends app.core.settings.ProgramLoaderCallbacks {

        public ProgramLoaderCallbacks(Fragment fragment, long playlistId, long channelId, ChannelListAdapter channelAdapter) {
            super(fragment, playlistId, channelId, channelAdapter);
        }

        @Override
        public void onNoData() {
            // Passing null empties the day list, and the timer is cancelled because there is
            // nothing to update.
            dayAdapter.setPrograms(ScheduleFragment.this.getContext(), null);

            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
            setProgressVisible(false);
        }

        @Override
        public void onDataReset() {
            dayAdapter.setPrograms(ScheduleFragment.this.getContext(), null);
            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
            setProgressVisible(false);
        }

        @Override
        public void onDataLoaded(ChannelInfo channelInfo, Cursor cursor) {
            ScheduleFragment.this.channelInfo = channelInfo;

            ProgramCursor programs = new ProgramCursor();
            programs.setCursor(cursor);

            // The channel's time shift is set on the cursor before setPrograms reads any times
            // from it.
            programs.offset = EpgRepository.getInstance(ScheduleFragment.this.getContext())
                    .getTimeShiftMillis(ScheduleFragment.this.channelInfo.channel);

            // lastRefresh is reset before setPrograms, so the default day and the scroll target
            // both use the time of loading.
            lastRefresh = System.currentTimeMillis();
            dayAdapter.setPrograms(ScheduleFragment.this.getContext(), programs);
            startRefreshTimer();
            setProgressVisible(false);
        }
    }

    public ChannelListAdapter channelAdapter;
    public View progressContainer;

    /**
     * Relies on progressContainer, which is found in onCreateView.
     */
    private void setProgressVisible(boolean visible) {
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
