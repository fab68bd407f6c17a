/*
 * Keeps an optional empty view in step with the adapter: setAdapter moves dataObserver to each new
 * adapter, and changes, inserts, removals, setVisibility and setEmptyView all call
 * updateEmptyView, which shows exactly one of the list and the empty view. Long presses get an
 * ItemContextMenuInfo built in showContextMenuForChild and returned by getContextMenuInfo. Focus
 * entering the list goes first to savedViewHolder if one is set, then to an edge child for left
 * and right moves. Each layout sizes prefetching and the view pool by the span count.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with empty view, context menu info and focus handling support.
 */
public class ImprovedRecyclerView extends RecyclerView {

    public static class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public ItemContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        public final int position;
        public final long id;
    }

    /**
     * Set by showContextMenuForChild just before the menu opens; it keeps the last value until the
     * next long press.
     */
    public ContextMenu.ContextMenuInfo contextMenuInfo;

    public final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public View emptyView;

    public ImprovedRecyclerView(Context context) {
        super(context);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public final void updateEmptyView() {
        if (emptyView == null || getAdapter() == null) return;
        // Nothing changes while neither view is on screen, so a list hidden by its ancestors is
        // not turned visible here.
        if (!isShown() && !emptyView.isShown()) return;

        boolean emptyViewVisible = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        // super.setVisibility is used because this class's setVisibility calls updateEmptyView
        // again and would recurse.
        super.setVisibility(emptyViewVisible ? GONE : VISIBLE);
    }


    private View getSelectedChild() {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.isSelected()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean awakenScrollBars(int startDelay, boolean invalidate) {
        // Ignore requests that use four times the default fade delay
        if (startDelay == 4 * getScrollBarDefaultDelayBeforeFade()) {
            return false;
        } else {
            return super.awakenScrollBars(startDelay, invalidate);
        }
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // This is for scrolling with mouse.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                super.onGenericMotionEvent(event);
                return true;
            }
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Set initial prefetch item count, 5x the number of spans in grid.
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        int prefetch = 5;
        if (lm instanceof GridLayoutManager) {
            // Example: a 4-span grid prefetches 20 items and keeps up to 20 recycled views; a
            // plain list uses 5 for both.
            prefetch *= ((GridLayoutManager) lm).getSpanCount();
        }
        lm.setInitialPrefetchItemCount(prefetch);
        // Only view type 0 gets the larger pool, so adapters with other view types keep the
        // default pool size for those.
        getRecycledViewPool().setMaxRecycledViews(0, prefetch);
    }

    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (getChildCount() == 0) return false;

        ViewHolder viewHolder = null;
        // The saved holder is used only when focus arrives without a source rectangle, and is
        // cleared so it restores focus just once.
        if (null == previouslyFocusedRect) { // restore focus to previously focused item
            if (savedViewHolder != null) {
                viewHolder = savedViewHolder;
                savedViewHolder = null;
            }
        }
        View child = viewHolder == null ? null : viewHolder.itemView;
        if (child != null && child.requestFocus()) {
            return true;
        } else if (null == previouslyFocusedRect && (FOCUS_RIGHT == direction ||
                FOCUS_LEFT == direction)) {
            View focusedChild = getChildAt(0);
            // closest: the element that we found closest to the direction we want to go to
            if (FOCUS_RIGHT == direction) {
                View closest = focusedChild;
                for (int i = 0; i != getChildCount(); i++) {
                    View childView = getChildAt(i);
                    if (childView.getLeft() < closest.getLeft()) {
                        closest = childView;
                    }
                }
                focusedChild = closest;
            } else {
                View closest = focusedChild;
                for (int i = 0; i != getChildCount(); i++) {
                    View childView = getChildAt(i);
                    if (childView.getRight() > closest.getRight()) {
                        closest = childView;
                    }
                }
                focusedChild = closest;
            }

            // If that child refuses focus, the default descendant search runs instead.
            return focusedChild.requestFocus(direction, previouslyFocusedRect)
                    || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Below API 21 the rectangle is always requested immediately.
        if (!immediate) {
            boolean useImmediate = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            return super.requestChildRectangleOnScreen(child, rectangle, useImmediate);
        }
        return super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }


    @Override
    public void setAdapter(Adapter adapter) {
        // Get rid of old observer
        final Adapter old = getAdapter();
        // The observer is removed from the old adapter first so it stops reporting changes from an
        // adapter no longer shown.
        if (old != null) old.unregisterAdapterDataObserver(dataObserver);

        super.setAdapter(adapter);

        // Set up new adapter and observer
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver);
        updateEmptyView();
    }

    /**
     * The empty view is added to this view's parent when that parent is a ViewGroup, so it must
     * not already have a parent there; it starts GONE until updateEmptyView decides.
     */
    public void setEmptyView(View emptyView) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(emptyView);
        }
        this.emptyView = emptyView;
        this.emptyView.setVisibility(GONE);

        updateEmptyView();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateEmptyView();
    }

    @Override
    public boolean showContextMenuForChild(final View originalView) {
        View containingChild = findContainingItemView(originalView);
        // A negative position, as for a view not bound to an adapter item, returns false and shows
        // no menu.
        final int position = getChildAdapterPosition(containingChild);
        if(position >= 0) {
            final long id = getAdapter().getItemId(position);
            contextMenuInfo = new ItemContextMenuInfo(position, id);
            return super.showContextMenuForChild(originalView);
        }

        return false;
    }

    /**
     * Holder to refocus on the next focus request that has no previous rectangle;
     * onRequestFocusInDescendants clears it once used.
     */
    public ViewHolder savedViewHolder;
}
