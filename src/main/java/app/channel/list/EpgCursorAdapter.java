/*
 * Channel list adapter that pairs the channel cursor with per-row program schedules kept in an
 * UpdateScheduler. A ChannelCursorLoader reads channel rows in the background and stores, per
 * cursor position, the guide identifiers of each channel. swapCursor hands those to the
 * scheduler's handler to merge into entries, and getProgram reads entries by the same position.
 * Visible rows get their progress rebound whenever the scheduler runs its callback and every ten
 * seconds while attached to a RecyclerView. startUpdates and stopUpdates register and unregister
 * the scheduler as a pair.
 */
package app.channel.list;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;

import app.core.epg.ChannelInfo;
import app.core.epg.ChannelKey;
import app.core.settings.EntryMerger;
import app.core.settings.ProgramSchedule;
import app.core.settings.UpdateScheduler;
import app.epg.sync.EpgUpdateNotifier;
import app.core.factory.Utils;
import app.tvg.query.SelectionBuilder;

public abstract class EpgCursorAdapter<VH extends ChannelViewHolder>
        extends ChannelAdapter<VH>
{
    public final UpdateScheduler epgUpdater;

    /**
     * Requires every child of the attached list to hold a ChannelProgressViewHolder. Rows whose
     * adapter position is NO_POSITION get a null program through getProgram.
     */
    public static void refreshVisibleItems(EpgCursorAdapter adapter)
    {
        RecyclerView list = adapter.recyclerView;
        if (list != null) {
            for (int i = 0, count = list.getChildCount(); i < count; ++i) {
                View itemView = list.getChildAt(i);
                if (itemView != null) {
                    ChannelProgressViewHolder holder = (ChannelProgressViewHolder) list.getChildViewHolder(itemView);
                    if (holder != null)
                        holder.bindProgress(adapter.getProgram(holder.getAdapterPosition()));
                }
            }
        }
    }

    public EpgCursorAdapter(Context context, boolean showNumbers,
                            boolean hideUnfavorite, boolean favoritesOnly,
                            String category, boolean withEpg)
    {
        super(context, showNumbers, favoritesOnly, category);
        // Without EPG the updater stays null, and the updater steps in the methods below are
        // skipped.
        epgUpdater = withEpg ? UpdateScheduler.create(context, new Runnable() {
            @Override
            public void run() {
                refreshVisibleItems(EpgCursorAdapter.this);
            }
        }) : null;
    }

    public ProgramSchedule getProgram(int position)
    {
        // Returns null when there is no updater, for NO_POSITION (-1), or for a position beyond
        // the merged entries, e.g. after a cursor swap before the merge has run.
        if (epgUpdater != null && position >= 0) {
            ProgramSchedule[] entries = epgUpdater.entries;
            if (position < entries.length)
                return entries[position];
        }
        return null;
    }

    public void startUpdates()
    {
        if (epgUpdater != null) {
            epgUpdater.pending.set(true);
            EpgUpdateNotifier.addListener(epgUpdater.updateListener);
            epgUpdater.updateAll(true);
        }
    }

    public void stopUpdates()
    {
        if (epgUpdater != null) {
            epgUpdater.pending.set(false);
            // Dropping message 1 discards a schedule merge still queued from swapCursor.
            epgUpdater.handler.removeMessages(1);
            EpgUpdateNotifier.removeListener(epgUpdater.updateListener);
            epgUpdater.cancelPending();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor)
    {
        Cursor prevCursor = super.swapCursor(newCursor);
        // Only a real cursor change touches the schedules; swapping in the same cursor keeps the
        // current entries.
        if (newCursor != prevCursor && epgUpdater != null) {
            ChannelInfo[] channels = new ChannelInfo[0];
            // Plain cursors carry no channel info and take the same path as an empty channel list.
            if (newCursor instanceof ChannelCursor)
                channels = ((ChannelCursor) newCursor).channels;
            // Any merge still queued is dropped first, so only the newest channel array is merged.
            if (channels.length > 0) {
                // merge the schedules for the new channels on the updater's handler
                epgUpdater.handler.removeMessages(1);
                Handler handler = epgUpdater.handler;
                handler.sendMessage(handler.obtainMessage(1, new EntryMerger(epgUpdater, channels)));
            } else {
                // With no channels the entries are cleared at once, so getProgram returns null for
                // every row.
                epgUpdater.entries = new ProgramSchedule[0];
                epgUpdater.cancelPending();
            }
        }
        return prevCursor;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        if (reorderHelper != null)
            reorderHelper.attach(recyclerView);
        // Starts the ten-second refresh loop; onDetachedFromRecyclerView removes its message to
        // stop it.
        refreshHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        refreshHandler.removeMessages(MESSAGE_REFRESH);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    private static final int MESSAGE_REFRESH = 1029;

    /**
     * 10 * 1000 ms = 10,000 ms between refreshes of the visible rows.
     */
    private static final long REFRESH_INTERVAL = DateUtils.SECOND_IN_MILLIS * 10;

    /**
     * Bound to the looper of the thread that builds the adapter. Each refresh message reposts
     * itself, forming a loop that only removeMessages ends. Every message is reported as handled.
     */
    public final Handler refreshHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(@NonNull Message msg)
        {
            if (msg.what == MESSAGE_REFRESH) {
                refreshVisibleItems(EpgCursorAdapter.this);
                refreshHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_INTERVAL);
            }
            return true;
        }
    });

    public static class ChannelCursor extends CursorWrapper
    {
        public SparseIntArray positions;
        /**
         * Empty by default, so a ChannelCursor without loaded channels takes the no-schedule path
         * in swapCursor.
         */
        public ChannelInfo[] channels = new ChannelInfo[0];

        public ChannelCursor(Cursor cursor)
        {
            super(cursor);
            // Starts empty, with room for one entry per row.
            positions = new SparseIntArray(cursor.getCount());
        }
    }

    public static class ChannelCursorLoader extends CursorLoader
    {
        public int tvgIdColumn;
        public int tvgNameColumn;
        public int nameColumn;
        public int shiftColumn;

        public ChannelCursorLoader(@NonNull Context context,
                @NonNull Uri uri, @Nullable String[] projection,
                @Nullable String selection,
                @Nullable String[] selectionArgs,
                @Nullable String sortOrder)
        {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @NonNull
        public ChannelCursor bindColumns(Cursor cursor)
        {
            // getColumnIndexOrThrow raises IllegalArgumentException if any of the four columns is
            // missing from the result.
            tvgIdColumn = cursor.getColumnIndexOrThrow("tvg_id");
            nameColumn = cursor.getColumnIndexOrThrow("name");
            tvgNameColumn = cursor.getColumnIndexOrThrow("tvg_name");
            shiftColumn = cursor.getColumnIndexOrThrow("tvg_shift");
            ChannelCursor channelCursor = new ChannelCursor(cursor);
            // One slot per row, all null until readChannel fills them.
            channelCursor.channels = new ChannelInfo[cursor.getCount()];
            return channelCursor;
        }

        public void readChannel(Cursor cursor, ChannelCursor channelCursor)
        {
            String tvgId = cursor.isNull(tvgIdColumn) ? null : cursor.getString(tvgIdColumn);
            String tvgName = cursor.getString(tvgNameColumn);
            // Rows with neither tvg_id nor tvg_name keep a null slot.
            if (tvgId == null && tvgName == null)
                return;
            int timeShift = cursor.getInt(shiftColumn);
            String name = cursor.getString(nameColumn);
            // Indexed by cursor position, so channels[i] lines up with adapter position i.
            channelCursor.channels[cursor.getPosition()] = new ChannelInfo(
                    name, tvgId, tvgName, timeShift);
        }

        @Override
        public ChannelCursor loadInBackground()
        {
            // Runs the query off the main thread; a null result is passed on as a null
            // ChannelCursor.
            Cursor cursor = super.loadInBackground();
            ChannelCursor channelCursor = null;
            if (cursor != null) {
                channelCursor = bindColumns(cursor);
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i))
                        continue;  // shouldn't happen; keep null channel
                    readChannel(cursor, channelCursor);
                }
            }
            return channelCursor;
        }
    }

    @Override
    @NonNull
    public CursorLoader createLoader(SelectionBuilder selection)
    {
        // Queries the provider's channel URI with all columns (null projection) and the builder's
        // selection, arguments and sort order.
        return new ChannelCursorLoader(context,
                Utils.providerUris.channelsUri(), null,
                selection.getSelection(), selection.getArgs(),
                selection.sortOrder);
    }
}
