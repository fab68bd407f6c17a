/*
 * Base RecyclerView adapter that serves rows from one Cursor. Position N maps to cursor row N, and
 * item ids come from the _id column. Subclasses only implement bindCursor, which receives the
 * cursor already moved to the row.
 */
package app.channel.list;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
{
    public Cursor cursor;
    public boolean dataValid;
    public int idColumn;

    public CursorRecyclerAdapter(Cursor cursor)
    {
        this.cursor = cursor;
        dataValid = cursor != null;
        // -1 marks that no cursor was given; getItemId only reads it while dataValid is true.
        idColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        setHasStableIds(true);
    }

    public Cursor getItem(int position)
    {
        // Returns the shared cursor moved to the row, not a separate object, so it is only valid
        // until the next move.
        if (!dataValid || cursor == null || position == -1)
            return null;
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public int getItemCount()
    {
        return cursor != null && dataValid ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        if (dataValid && cursor != null && cursor.moveToPosition(position))
            return cursor.getLong(idColumn);
        return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        if (!dataValid)
            throw new IllegalStateException("this should only be called when the cursor is valid");
        if (!cursor.moveToPosition(position))
            throw new IllegalStateException("couldn't move cursor to position " + position);
        bindCursor(holder, cursor);
    }

    public abstract void bindCursor(VH holder, Cursor cursor);
}
