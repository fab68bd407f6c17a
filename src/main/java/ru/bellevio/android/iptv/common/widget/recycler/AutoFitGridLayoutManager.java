package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link androidx.recyclerview.widget.GridLayoutManager} that computes the number of columns to fit
 * the available space, each column being at least the width specified in the constructor.
 */
@SuppressWarnings({"unused"})
public class AutoFitGridLayoutManager extends GridLayoutManager {
	// Used as-is against pixel sizes in onLayoutChildren; no dp conversion happens here. Zero
	// would make the division throw.
	public int columnWidth;
	// The span count is computed only on the first layout. Set this back to true to recompute it.
	public boolean needsSpanUpdate = true;

	public AutoFitGridLayoutManager(Context context, int columnWidth) {
		super(context, 1);

		this.columnWidth = columnWidth;
	}

	@Override
	public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State
			state) {
		View result = super.onFocusSearchFailed(focused, direction, recycler, state);
		// If the default search found nothing, no view is offered either.
		if (result == null) return null;

		// Not sure the focused view will always have a parent, but if it doesn't return null
		View focusedView = findContainingItemView(focused);
		if (focusedView == null) return null;

		// Find the position of the next view to focus on
		int focusPosition = getPosition(focusedView);
		// Calculate the span size dependent on the specified direction
		int spanSize = 0;
		// spanSize is a position offset: ±1 steps within a line, ±spanCount jumps to the
		// neighbouring line.
		switch (getOrientation()) {
			case HORIZONTAL:
				switch (direction) {
					case View.FOCUS_LEFT:
						spanSize = -getSpanCount();
						break;
					case View.FOCUS_UP:
						spanSize = -1;
						break;
					case View.FOCUS_RIGHT:
						spanSize = getSpanCount();
						break;
					case View.FOCUS_DOWN:
						spanSize = 1;
						break;
				}
				break;
			case VERTICAL:
				switch (direction) {
					case View.FOCUS_LEFT:
						spanSize = -1;
						break;
					case View.FOCUS_UP:
						spanSize = -getSpanCount();
						break;
					case View.FOCUS_RIGHT:
						spanSize = 1;
						break;
					case View.FOCUS_DOWN:
						spanSize = getSpanCount();
						break;
				}
				break;
		}
		int spans = getSpanCount();
		// If abs(spanSize) is 1, we are moving one step
		// If it is >1 we are moving between lines
		int absSpanSize = Math.abs(spanSize);
		// TODO verify if this still has the desired behavior
		boolean illegalMove;
		if (absSpanSize == 1) {
			// For one-step moves the target column must stay within 0..spans-1. With 4 spans,
			// position 7 (column 3) moving forward gives 4, so the move is refused.
			int lineStart = (focusPosition % spans) + spanSize;
			illegalMove = lineStart < 0 || lineStart >= spans;
		} else {
			int lineStart = focusPosition + spanSize;
			illegalMove = lineStart < 0 || lineStart >= getItemCount();
		}
		if (!illegalMove) {
			// findViewByPosition returns null if the target item is not laid out.
			return findViewByPosition(focusPosition + spanSize);
		}

		// A refused move keeps focus on the current item.
		return findViewByPosition(focusPosition);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (needsSpanUpdate) {
			int totalSpace;

			if (getOrientation() == VERTICAL) {
				totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
			} else {
				totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
			}

			// For example, 1080 px of usable width with a column width of 300 gives 3 spans. A
			// width of 200 gives 0, which is raised to 1.
			int spanCount = totalSpace / columnWidth;

			setSpanCount(Math.max(1, spanCount));
			needsSpanUpdate = false;
		}
		super.onLayoutChildren(recycler, state);
	}
}
