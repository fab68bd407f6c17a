/*
 * Binds channel rows for a grid layout. Each row's name, formatted name, logo and parental-lock
 * state go from the cursor to a ChannelViewHolder, and the logo is also reported to logoListener
 * when one is set. Icon containers are sized to the launcher's large icon size, read once in the
 * constructor and passed to every view holder created afterwards.
 */
package app.channel.list;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.util.TintUtils;

/**
 * Performs binding data to views.
 */
public class ChannelGridAdapter extends ChannelAdapter {

    public final int iconSize;

    public ChannelGridAdapter(Context context, boolean showNumbers, boolean favoritesOnly, String category) {
        super(context, showNumbers, favoritesOnly, category);

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getLauncherLargeIconSize returns pixels, so the square icon container matches launcher
        // icons on this device.
        iconSize = activityManager.getLauncherLargeIconSize();
    }

    @Override
    public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The cast requires holders built by createViewHolder; any other holder type throws
        // ClassCastException.
        ChannelViewHolder viewHolder = (ChannelGridViewHolder) holder;
        final String channelName = cursor.getString(nameIndex);
        String name = formatName(cursor.getString(nameIndex), cursor);
        final String logo = cursor.getString(logoIndex);

        if (logoListener != null) logoListener.onLogoLoaded(logo);

        // channelName, the raw column value, keys the icon lookup, while the formatted name is
        // what the title shows.
        viewHolder.bind(channelName, name, logo, iconLoader, isParentalLockActive(cursor));
    }

    @NonNull
    @Override
    public ChannelViewHolder createViewHolder(@NonNull ViewGroup parent) {
        View view = inflater.inflate(LayoutIds.item_channel_grid, parent, false);
        TintUtils.setSelectableBackground(view, context);

        return new ChannelGridViewHolder(view, iconSize, lockDrawable, itemClickListener);
    }

    public static final class ChannelGridViewHolder extends ChannelViewHolder implements View.OnClickListener {

        public ChannelGridViewHolder(@NonNull View itemView, int iconSize, Drawable lockLogo, ChannelAdapter.ItemClickListener listener) {
            super(itemView, lockLogo, listener);

            final FrameLayout iconContainer = itemView.findViewById(ResourceIds.icon_container);
            // Width and height are both iconSize, so the icon area is always square whatever the
            // layout declares.
            iconContainer.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        }
    }

}
