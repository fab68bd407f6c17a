/*
 * Extends the shared channel list adapter so the player can keep one selected row. Callers select
 * by channel number, which is mapped to an adapter position; the row is highlighted and focused
 * when bound, and the list scrolls to it. The channel numbers of the wrapping neighbours are
 * cached for next and previous navigation. A selection asked for before any rows exist is parked
 * and replayed by swapCursor, which also re-applies the last requested number whenever a new
 * cursor arrives.
 */
package app.player.channels;

import android.content.Context;
import android.database.Cursor;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.list.RecyclerScroller;

public class ChannelListAdapter extends app.channel.list.ChannelListAdapter
{
    /**
     * Adapter position of the highlighted row, or INVALID_POSITION when the requested number is
     * not in the current cursor.
     */
    public int selectedPosition = AdapterView.INVALID_POSITION;
    // channel numbers of the items after and before the selected one
    public int nextPosition = AdapterView.INVALID_POSITION;
    public int previousPosition = AdapterView.INVALID_POSITION;
    /**
     * Last channel number asked for while rows existed; swapCursor selects it again for each new
     * non-null cursor.
     */
    public int requestedPosition = AdapterView.INVALID_POSITION;
    /**
     * Channel number requested while the cursor was null or empty; the next non-null swapCursor
     * consumes it.
     */
    public Integer pendingPosition;
    public RecyclerScroller scroller;
    /**
     * When false, only the first selection (no earlier row selected) skips scrolling; later
     * selections still scroll.
     */
    public boolean scrollOnSelect = true;
    /**
     * Set by the player's channel list on a fresh create; nothing reads it here.
     */
    public boolean repeatChannelOnRemoval;

    public ChannelListAdapter(Context context, boolean showNumbers, boolean favoritesOnly, String category, boolean displayProgressBars)
    {
        super(context, showNumbers, favoritesOnly, category, displayProgressBars);
    }

    @Override
    public void bindItem(ChannelListViewHolder holder, Cursor cursor)
    {
        super.bindItem(holder, cursor);

        // The selected state is recomputed on every bind because a recycled holder may still carry
        // the state of another row.
        boolean isSelected = selectedPosition == cursor.getPosition();
        boolean moreVisible = holder.moreButton.isSelected();

        holder.itemView.setSelected(isSelected);
        holder.moreButton.setSelected(moreVisible);

        // Focus moves to the selected row only when the RecyclerView itself does not hold focus.
        if (isSelected && !recyclerView.isFocused())
            holder.itemView.requestFocus();
    }

    public void selectPosition(int number)
    {
        if (cursor == null || cursor.getCount() <= 0)
        {
            pendingPosition = number;
            return;
        }

        // Stored before the lookup, so a number missing from this cursor is tried again when the
        // next cursor is swapped in.
        requestedPosition = number;

        int position = numberToPosition.get(number, AdapterView.INVALID_POSITION);
        if (position == AdapterView.INVALID_POSITION)
        {
            selectedPosition = position;
            return;
        }

        if (selectedPosition == position)
            return;

        // Rebinds the previously selected row so it loses its highlight.
        if (selectedPosition >= 0 && selectedPosition < getItemCount())
            notifyItemChanged(selectedPosition);
        int oldSelected = selectedPosition;

        selectedPosition = position;

        int count = getItemCount();
        if (count > 1)
        {
            Cursor c = cursor;
            // Neighbours wrap around. With 5 rows and row 4 selected, next is row 0 and previous
            // is row 3; with row 0 selected, previous is row 4. Their channel numbers are read
            // from numberIndex, and this moves the shared cursor.
            nextPosition = (c.moveToPosition((selectedPosition + 1) % count)) ? c.getInt(numberIndex) : AdapterView.INVALID_POSITION;
            previousPosition = (c.moveToPosition(selectedPosition == 0 ? count - 1 : selectedPosition - 1)) ? c.getInt(numberIndex) : AdapterView.INVALID_POSITION;
        } else
            nextPosition = previousPosition = AdapterView.INVALID_POSITION;

        if (position >= 0 && position < getItemCount())
        {
            notifyItemChanged(selectedPosition);

            // Scrolls for every selection that replaces an earlier one, and for the first one only
            // when scrollOnSelect is true.
            if (scrollOnSelect || oldSelected != AdapterView.INVALID_POSITION)
            {
                if (scroller != null)
                    scroller.scrollToPosition(selectedPosition == -1 ? getNextIndex() : selectedPosition, true, false);
            }
        }
    }

    public int getNextIndex()
    {
        // Turns the cached next channel number back into an adapter position.
        return getPositionByNumber(nextPosition);
    }

    @Override
    public Cursor swapCursor(Cursor c)
    {
        Cursor result = super.swapCursor(c);

        if (c != null)
        {
            Integer pending = pendingPosition;
            int position;
            // A parked number takes priority over the last requested one and is cleared so it is
            // applied only once; if the new cursor is empty, selectPosition parks it again.
            if (pending != null)
            {
                position = pending;
                pendingPosition = null;
            } else
            {
                position = requestedPosition;
                if (position == -1)
                    return result;
            }

            selectPosition(position);
        }

        return result;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        if (reorderHelper != null)
            reorderHelper.attach(recyclerView);

        refreshHandler.sendEmptyMessageDelayed(1029, 10000L);
        // The scroller is created only here, so selectPosition does not scroll before the adapter
        // is attached.
        scroller = new RecyclerScroller(recyclerView);
    }
}
