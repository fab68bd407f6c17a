/*
 * Binds channel rows for a list layout that adds the current program's title, a progress bar and
 * an optional "more" button to the base row. Loading goes through ChannelListCursorLoader, which
 * records each row's channel number and cursor position in the ChannelCursor it builds. swapCursor
 * adopts that map, so getPositionByNumber can jump to a channel by number. Clicks on the more
 * button go to actionListener, and other clicks go to the item listener.
 */
package app.channel.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.settings.ProgramSchedule;
import app.core.util.TintUtils;
import app.tvg.query.SelectionBuilder;
import app.core.factory.Utils;

public class ChannelListAdapter extends EpgCursorAdapter {

    /**
     * Shared empty map, used whenever the current cursor is not a ChannelCursor, so lookups never
     * see null.
     */
    public static final SparseIntArray emptyIndex = new SparseIntArray(0);

    /**
     * Optional; while it is null the more button is hidden and never selected.
     */
    public ItemClickListener actionListener;
    // channel number -> cursor position
    public SparseIntArray numberToPosition = emptyIndex;

    public ChannelListAdapter(Context context, boolean showNumbers, boolean favoritesOnly, String category, boolean displayProgressBars) {
        super(context, showNumbers, false, favoritesOnly, category, displayProgressBars);
    }

    @Override
    public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((ChannelListViewHolder) holder, cursor);
    }

    @NonNull
    @Override
    public ChannelViewHolder createViewHolder(@NonNull ViewGroup parent) {
        View view = inflater.inflate(LayoutIds.item_channel_list, parent, false);
        return new ChannelListViewHolder(view, lockDrawable, itemClickListener);
    }

    public void bindItem(final ChannelListViewHolder holder, Cursor cursor) {
        final String name = cursor.getString(nameIndex);
        // Schedule lookup is by cursor position, so it must line up with the rows of the bound
        // cursor.
        ProgramSchedule schedule = getProgram(cursor.getPosition());
        String formattedName = formatName(name, cursor);
        final String logo = cursor.getString(logoIndex);

        if (logoListener != null) logoListener.onLogoLoaded(logo);

        holder.bind(name, formattedName, logo, iconLoader, isParentalLockActive(cursor));
        holder.bindProgress(schedule);

        ImageView moreButton = holder.moreButton;
        // The listener decides the button's selected state; with no listener it is always
        // unselected.
        final boolean selected = actionListener != null && actionListener.onBindMoreButton(cursor, moreButton);
        moreButton.setSelected(selected);
    }

    @NonNull
    @Override
    public CursorLoader createLoader(SelectionBuilder selectionBuilder) {
        Uri channelsUri = Utils.providerUris.channelsUri();
        // A null projection requests every column, which includes the "number" column the loader
        // needs.
        return new ChannelListCursorLoader(context, channelsUri, null, selectionBuilder.getSelection(),
                selectionBuilder.getArgs(), selectionBuilder.sortOrder);
    }

    /**
     * Only vertical drags are allowed, matching a single-column list.
     */
    @Override
    public int getDragFlags() { return ItemTouchHelper.UP | ItemTouchHelper.DOWN; }

    public class ChannelListViewHolder extends ChannelProgressViewHolder implements View.OnClickListener {

        public final ImageView moreButton;

        public ChannelListViewHolder(View itemView, Drawable lockLogo, ItemClickListener listener) {
            super(itemView, lockLogo, listener);

            this.moreButton = itemView.findViewById(ResourceIds.more_button);

            moreButton.setImageDrawable(TintUtils.tintDrawable(moreButton.getDrawable(), moreButton.getContext()));

            moreButton.setOnClickListener(this);

            TintUtils.setSelectableBackground(itemView, context);
            TintUtils.setSelectableBackground(moreButton, context);

            itemView.setTag(this);
        }

        @Override
        public void updateExtras(ProgramSchedule schedule) {
            // && binds tighter than ||, so the button hides when the schedule is missing, when it
            // has neither a current nor a next program, or when there is no actionListener.
            if (schedule == null || schedule.current == null && schedule.next == null
                    || actionListener == null) {
                this.moreButton.setVisibility(View.GONE);
            } else {
                this.moreButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 (NO_POSITION) while the holder is unbound or an update
            // is pending, and such clicks are dropped.
            int position = getAdapterPosition();
            if (position >= 0) {
                // A click on the more button with no actionListener falls through to the item
                // listener, still passing the button as v.
                if (v == moreButton && actionListener != null) {
                    actionListener.onItemClick(position, v);
                } else {
                    position = getAdapterPosition();
                    if (position >= 0) {
                        listener.onItemClick(position, v);
                    }
                }
            }
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor oldCursor = super.swapCursor(cursor);
        // The map is only replaced for a new cursor; a null or plain cursor resets it to
        // emptyIndex.
        if (cursor != oldCursor) {
            numberToPosition = cursor instanceof ChannelCursor
                    ? ((ChannelCursor)cursor).positions : emptyIndex;
        }
        return oldCursor;
    }

    public int getPositionByNumber(int number) {
        // Returns -1 when no row has that number, for example an empty list or a channel filtered
        // out by the selection.
        return numberToPosition.get(number, -1);
    }

    public static class ChannelListCursorLoader extends ChannelCursorLoader {

        public int numberColumnIndex;

        public ChannelListCursorLoader(@NonNull Context context, @NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @NonNull
        @Override
        public ChannelCursor bindColumns(Cursor cursor) {
            // Resolved before the base binding runs, so any readChannel call it makes sees the
            // index; a cursor without a "number" column throws IllegalArgumentException.
            this.numberColumnIndex = cursor.getColumnIndexOrThrow("number");
            return super.bindColumns(cursor);
        }

        @Override
        public void readChannel(Cursor cursor, ChannelCursor row) {
            super.readChannel(cursor, row);
            // SparseIntArray.put overwrites, so if two rows share a number the later row's
            // position wins.
            row.positions.put(cursor.getInt(numberColumnIndex), cursor.getPosition());
        }
    }
}
