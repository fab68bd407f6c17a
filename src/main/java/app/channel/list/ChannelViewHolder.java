/*
 * Base row for a channel list: it holds the icon, title and lock views, and bind fills them from
 * one cursor row's values. A click is forwarded to the adapter's ItemClickListener with the
 * holder's adapter position.
 */
package app.channel.list;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ResourceIds;
import app.core.image.IconLoader;

public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    public final ImageView channelIcon;
    public final TextView title;
    public final ImageView lockIcon;
    public final ChannelAdapter.ItemClickListener listener;

    public ChannelViewHolder(View itemView, Drawable lockLogo, ChannelAdapter.ItemClickListener listener) {
        super(itemView);
        this.channelIcon = itemView.findViewById(ResourceIds.channel_icon);
        this.lockIcon = itemView.findViewById(ResourceIds.lock_icon);
        // The lock drawable is set once here; bind only toggles its visibility.
        lockIcon.setImageDrawable(lockLogo);
        this.title = itemView.findViewById(ResourceIds.title);
        this.listener = listener;
    }

    public void bind(String channelName, String name, String logo, IconLoader iconLoader, boolean hasLock) {
        title.setText(name);
        iconLoader.loadIcon(channelName, logo, channelIcon);
        // GONE rather than INVISIBLE, so an unlocked row reserves no space for the lock.
        lockIcon.setVisibility(hasLock ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // Skips NO_POSITION (-1), which is reported while the holder is detached or the adapter is
        // mid-update.
        if (position >= 0) {
            listener.onItemClick(position, v);
        }
    }
}
