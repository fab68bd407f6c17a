/*
 * Handles a long press on a channel row by offering its holder to each drag listener on the
 * adapter, in order. The first listener that starts a drag consumes the event; if none does, false
 * leaves the long click unconsumed.
 */
package app.channel.list;

import android.view.View;

import java.util.Iterator;

public class ChannelLongClickListener implements View.OnLongClickListener {
    public final ChannelAdapter adapter;
    public final ChannelViewHolder holder;

    @Override
    public boolean onLongClick(View view) {
        for (Iterator iterator = adapter.itemDragListeners.iterator(); iterator.hasNext();) {
            ChannelAdapter.ItemDragListener handler = (ChannelAdapter.ItemDragListener) iterator.next();
            if (handler.onStartDrag(holder)) {
                return true;
            }
        }
        return false;
    }

    public ChannelLongClickListener(ChannelAdapter adapter, ChannelViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
