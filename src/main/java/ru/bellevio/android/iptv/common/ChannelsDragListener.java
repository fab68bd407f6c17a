package ru.bellevio.android.iptv.common;

import androidx.appcompat.view.ActionMode;

import app.channel.list.ReorderHelper;

/**
 * Reorder listener of a channel list in selection mode: the first move of a drag ends the
 * selection mode, and the dragged row is kept selected until its new order is saved.
 */
public class ChannelsDragListener implements ReorderHelper.ReorderListener {
    /**
     * Its selectedHolder is the dragged row; it is cleared after the order is saved.
     */
    public final ChannelsRecyclerFragment.ActionModeCallback actionModeCallback;
    /**
     * The selection mode that a move finishes.
     */
    public final ActionMode actionMode;

    public ChannelsDragListener(ChannelsRecyclerFragment.ActionModeCallback actionModeCallback, ActionMode actionMode) {
        this.actionModeCallback = actionModeCallback;
        this.actionMode = actionMode;
    }
}
