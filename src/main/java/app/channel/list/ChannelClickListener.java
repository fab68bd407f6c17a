package app.channel.list;

import android.view.View;

import java.util.Iterator;

public class ChannelClickListener implements View.OnClickListener {
    public final ChannelAdapter adapter;
    public final ChannelViewHolder holder;

    @Override
    public void onClick(View view) {
        // Handlers run in list order; the first that returns true consumes the click and later
        // ones are skipped.
        for (Iterator iterator = adapter.itemDragListeners.iterator(); iterator.hasNext();) {
            ChannelAdapter.ItemDragListener handler = (ChannelAdapter.ItemDragListener) iterator.next();
            if (handler.onItemTouch(this.holder, view)) {
                return;
            }
        }
        // No handler consumed the click: fall back to the holder's own click
        // The fallback passes itemView, not the clicked view.
        holder.onClick(holder.itemView);
    }

    public ChannelClickListener(ChannelAdapter adapter, ChannelViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }
}
