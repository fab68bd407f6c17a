/*
 * Scrolls a RecyclerView that uses a LinearLayoutManager so that a given position sits roughly
 * centered, and can optionally focus that row. If the list has no height yet, the scroll can be
 * deferred to its first layout change.
 */
package app.channel.list;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerScroller
{
    public final RecyclerView recyclerView;
    /**
     * Captured once so it can be restored after scrolls that disable animation.
     */
    public final RecyclerView.ItemAnimator itemAnimator;

    public RecyclerScroller(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        itemAnimator = recyclerView.getItemAnimator();
    }

    public void scrollToPosition(final int position, boolean whenRecyclerSized, final boolean takingFocus)
    {
        if (position == RecyclerView.NO_POSITION)
            return;

        if (recyclerView.getHeight() > 0) {
            Context context = recyclerView.getContext();

            TypedValue typedValue = new TypedValue();
            DisplayMetrics metrics = new DisplayMetrics();
            // Item height is estimated in pixels from the theme's listPreferredItemHeight, not
            // measured from a real child view.
            context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            float itemHeight = TypedValue.complexToDimension(typedValue.data, metrics);

            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layout == null)
                return;
            // Offset from the top that centers an item of that height; e.g. a height of 1000 px
            // and an item of 96 px give (1000 - 96) / 2 = 452.
            int midY = (int)((recyclerView.getHeight() - itemHeight) / 2);
            // Focus-taking scrolls run without animation; all others restore the animator held
            // since construction.
            recyclerView.setItemAnimator(takingFocus ? null : itemAnimator);
            layout.scrollToPositionWithOffset(position, midY);
            if (takingFocus) {
                focusPosition(position);
            }
        } else if (whenRecyclerSized) {
            // Deferred once: the retry passes false, so if the height is still zero nothing
            // further is scheduled. The listener removes itself after its first call.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v,
                        int left, int top, int right, int bottom,
                        int prevLeft, int prevTop, int prevRight, int prevBottom)
                {
                    scrollToPosition(position, false, takingFocus);
                    recyclerView.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public void focusPosition(int position)
    {
        LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Only rows currently laid out can be found; otherwise no focus is requested.
        View positionView = layout != null ? layout.findViewByPosition(position) : null;
        if (positionView != null)
            positionView.requestFocus();
    }
}
