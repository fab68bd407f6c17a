/*
 * Supports manual channel ordering. It keeps a list that maps display slots to cursor rows, drives
 * drags through an ItemTouchHelper, and saves the result. attach has to run before a drag, because
 * it creates the touch helper and registers dragListener. The adapter calls reloadPositions on
 * every cursor swap. onMove changes the order list in memory, and clearView writes new sort
 * indexes for the rows whose stored sort_id differs.
 */
package app.channel.list;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.playlist.db.ApplySortOrderTask;
import app.playlist.db.ChannelStore;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.ChannelsDragListener;

public class ReorderHelper<VH extends ChannelViewHolder> {
    public final ChannelAdapter<VH> adapter;
    public final Context context;
    public ItemTouchHelper touchHelper;
    /**
     * order.get(displaySlot) gives the cursor row for that slot.
     */
    public List<Integer> order;
    public RecyclerView recyclerView;
    /**
     * onMove casts this to ChannelsDragListener, so anything assigned here has to be that type.
     */
    public ReorderListener listener;

    public ChannelAdapter.ItemDragListener<VH> dragListener = new ChannelAdapter.ItemDragListener<VH>() {
        @Override
        public boolean onStartDrag(VH holder) {
            // touchHelper is only set after attach.
            touchHelper.startDrag(holder);
            return true;
        }

        @Override
        public boolean onItemTouch(VH holder, View view) {
            return false;
        }
    };

    public ReorderHelper(Context context, ChannelAdapter<VH> adapter) {
        this.adapter = adapter;
        this.context = context;
    }

    public void attach(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchHelper = new ItemTouchHelper(new ReorderCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.itemDragListeners.add(dragListener);
    }

    public void reloadPositions() {
        int count = adapter.getItemCount();
        // Identity mapping: a count of 3 gives [0, 1, 2].
        order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
    }

    public class ReorderCallback extends ItemTouchHelper.Callback {
        public boolean moved;

        ReorderHelper<VH> getHelper() {
            return ReorderHelper.this;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * Long press also starts a drag, in addition to dragListener.
         */
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            int dragFlags = adapter.getDragFlags();
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // nothing
        }

        @Override
        public synchronized boolean onMove(RecyclerView recyclerView,
                                           RecyclerView.ViewHolder source,
                                           RecyclerView.ViewHolder target) {
            // Tells clearView there is an order to save.
            moved = true;

            // A drag ends any open action mode, recording the source holder as selected first.
            if (listener != null) {
                ChannelsDragListener l = (ChannelsDragListener)listener;
                l.actionModeCallback.selectedHolder = source;
                l.actionMode.finish();
            }

            int fromPos = source.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            // Example: order [0,1,2,3] moving 0 to 2 removes 0 to give [1,2,3], then inserts it at
            // 2 to give [1,2,0,3].
            order.add(toPos, order.remove(fromPos));
            adapter.notifyItemMoved(fromPos, toPos);

            // Clears the highlight on every other visible row, found by item ID, which follows the
            // row through the mapping.
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                RecyclerView.ViewHolder holder = ReorderHelper.this.recyclerView.findViewHolderForItemId(
                        adapter.getItemId(i));
                if (holder != null && holder != source) {
                    holder.itemView.setSelected(false);
                }
            }

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlights the holder when a drag starts.
            if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                ChannelViewHolder holder = (ChannelViewHolder)viewHolder;
                holder.itemView.setSelected(true);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            if (moved) {
                ChannelViewHolder channelHolder = (ChannelViewHolder)viewHolder;
                channelHolder.itemView.setSelected(false);

                // Works on a copy of the order for the writes below.
                List<Integer> newOrder = new ArrayList<>(order);

                ChannelStore channels = new ChannelStore(context);
                List<ChannelStore.ChannelSortItem> items = new ArrayList<>();

                Cursor cursor = adapter.cursor;

                Runnable clearDraggedHolder = null;

                // Each display slot i is compared with the row's stored sort_id, and only
                // mismatches are written. A NULL sort_id reads as -1 and always differs. Example:
                // row 2 in slot 0 with sort_id 2 adds an item with index 0.
                for (int i = 0; i < newOrder.size(); i++) {
                    if (cursor.moveToPosition(newOrder.get(i))) {
                        int sortId = !cursor.isNull(adapter.sortIdIndex) ? cursor.getInt(adapter.sortIdIndex) : -1;
                        if (sortId != i) {
                            String name = cursor.getString(adapter.nameIndex);
                            String url = cursor.getString(adapter.urlIndex);
                            items.add(new ChannelStore.ChannelSortItem(name, url, i));
                        }
                    } else {
                        // If a row cannot be reached, nothing is written and the flag is reset.
                        Log.e("h", "Can't move to position " + i + " for some reason");
                        moved = false;
                        return;
                    }
                }

                // The clear task is created only when there is a listener to clear.
                if (listener != null) {
                    clearDraggedHolder = new ClearSelectionTask(this, viewHolder);
                }

                // Rows are identified by name and URL; the write runs on the store's background
                // handler.
                ChannelStore.backgroundHandler.post(new ApplySortOrderTask(channels, items, clearDraggedHolder));
            }
            // Reset so the next gesture saves only if it moves something.
            moved = false;
        }
    }

    public interface ReorderListener {};
}
