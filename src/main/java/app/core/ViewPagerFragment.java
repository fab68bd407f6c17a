/*
 * Fragment with a toolbar, tabs and a view pager, plus progress and empty-text panels that replace
 * the pager when shown. onCreateView installs the toolbar as the host activity's action bar and
 * records the toolbar's original scroll flags. The setters then switch between content and a
 * panel. setEmptyVisible and setProgressVisible act only when their flag changes, and each shows
 * or hides the pager and tabs through setContentVisible. Hiding either panel shows the content
 * again whatever the other flag holds. The views are looked up only in onCreateView, so the
 * setters must not run before it.
 */
package app.core;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class ViewPagerFragment extends Fragment {

    public ViewPager pager;
    public TabLayout tabs;
    public View progressContainer;
    public View emptyTextContainer;
    public TextView emptyText;
    public Toolbar toolbar;

    public int scrollFlags;
    public boolean progressVisible;
    public boolean emptyVisible;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {
        ViewGroup view = (ViewGroup) inflater.inflate(LayoutIds.fragment_viewpager,
                container, false);

        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        toolbar = view.findViewById(ViewIds.toolbar);
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        // The action bar is set just above from the toolbar, so it is not expected to be null
        // here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The layout's original flags, kept so setContentVisible can restore them after zeroing
        // them.
        scrollFlags = ((AppBarLayout.LayoutParams)toolbar.getLayoutParams()).getScrollFlags();

        tabs = view.findViewById(ViewIds.tabs);

        pager = view.findViewById(ViewIds.pager);
        progressContainer = view.findViewById(ViewIds.progress_container);
        emptyText = view.findViewById(ViewIds.empty_text);
        emptyTextContainer = view.findViewById(ViewIds.empty_text_container);
        return view;
    }

    /**
     * Showing the empty text hides the pager and tabs; hiding it shows them again.
     */
    public void setEmptyVisible(boolean value) {
        if (emptyVisible != value) {
            emptyVisible = value;
            setContentVisible(!value);
            emptyTextContainer.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same pattern as setEmptyVisible, for the progress panel.
     */
    public final void setProgressVisible(boolean value) {
        if (progressVisible != value) {
            progressVisible = value;
            setContentVisible(!value);
            progressContainer.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    public void setContentVisible(boolean value) {
        pager.setVisibility(value ? View.VISIBLE : View.GONE);
        // The toolbar keeps its original scroll flags only while content is shown, on Lollipop or
        // later, with the pager in touch mode. Otherwise the flags become 0, which stops the
        // toolbar from scrolling away.
        tabs.setVisibility(value ? View.VISIBLE : View.GONE);
        ((AppBarLayout.LayoutParams)toolbar.getLayoutParams()).setScrollFlags(value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pager.isInTouchMode() ? scrollFlags : 0);
    }
}
