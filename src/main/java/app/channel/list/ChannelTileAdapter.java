/*
 * Tile version of the EPG cursor adapter. Each tile holder measures its title and description when
 * it is created and grows the tile's height to fit them. Clicks go to an inner clickable view that
 * is given a selectable background. Binding fills in the name, logo and lock state and then the
 * current program's progress, which also sets how many lines the title may use.
 */
package app.channel.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.settings.ProgramSchedule;
import app.core.util.TintUtils;

public class ChannelTileAdapter extends EpgCursorAdapter {

    public static class ChannelTileViewHolder extends ChannelProgressViewHolder implements View.OnClickListener {

        public ChannelTileViewHolder(
                View view,
                Drawable lockLogo,
                ChannelAdapter.ItemClickListener itemClickListener) {
            super(view, lockLogo, itemClickListener);

            // measure(0, 0) passes UNSPECIFIED specs, which gives each text view's natural height
            // before layout.
            description.measure(0, 0);
            int descriptionHeight = description.getMeasuredHeight();

            title.measure(0, 0);
            int titleHeight = title.getMeasuredHeight();

            ViewGroup iconContainer = view.findViewById(ResourceIds.icon_container);
            RelativeLayout.LayoutParams iconContainerParams =
                    (RelativeLayout.LayoutParams) iconContainer.getLayoutParams();
            int iconHeightWithMargins = iconContainerParams.height + iconContainerParams.bottomMargin;

            // The description space grows by however much the title overhangs the icon. Example:
            // title 60, icon plus margin 48, description 20 gives 32; with a title of 40 it gives
            // 20.
            int barHeight = titleHeight > iconHeightWithMargins ?
                    descriptionHeight + (titleHeight - iconHeightWithMargins) :
                    descriptionHeight;

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            int padding = view.getPaddingTop() + view.getPaddingBottom() + barHeight;
            // Adds the top and bottom padding plus the bar height to the height the layout params
            // already hold. This happens once per holder.
            layoutParams.height += padding;
            view.setLayoutParams(layoutParams);
        }

        @Override
        public void updateExtras(ProgramSchedule schedule) {

            // With a progress bar showing, the title is capped at two lines and ellipsized;
            // without one it can wrap freely.
            if (progressBar.getVisibility() == View.VISIBLE) {
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                title.setMaxLines(Integer.MAX_VALUE);
                title.setEllipsize(null);
            }
        }
    }

    public ChannelTileAdapter(Context context, boolean showNumbers, boolean favoritesOnly, String category) {
        super(context, showNumbers, false, favoritesOnly, category, true);
    }

    @Override
    public View getClickableView(ChannelViewHolder viewHolder) {
        // The background is set every time a holder is created, because this runs from
        // onCreateViewHolder.
        View view = viewHolder.itemView.findViewById(ResourceIds.clickable_view);
        TintUtils.setSelectableBackground(view, context);
        return view;
    }

    @Override
    public void bindCursor(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ChannelTileViewHolder holder = (ChannelTileViewHolder) viewHolder;
        String name = cursor.getString(nameIndex);
        // The cursor is already on the mapped row, so the program is looked up by cursor row, not
        // by display slot.
        ProgramSchedule schedule = getProgram(cursor.getPosition());
        String formattedName = formatName(name, cursor);
        String logoUrl = cursor.getString(logoIndex);
        if (logoListener != null) {
            logoListener.onLogoLoaded(logoUrl);
        }

        // The lock badge shows only while the parental lock is active.
        holder.bind(name, formattedName, logoUrl, iconLoader, isParentalLockActive(cursor));
        holder.bindProgress(schedule);
    }

    @Override
    public ChannelViewHolder createViewHolder(ViewGroup parent) {
        View view = inflater.inflate(LayoutIds.item_channel_tile, parent, false);
        return new ChannelTileViewHolder(view, lockDrawable, itemClickListener);
    }
}
