/*
 * Provides a shared tabbed layout: toolbar, tab strip with view pager, progress view and empty
 * state panel. Showing progress or the empty state hides the pager and tabs through
 * setPagerVisible, which also decides whether the toolbar may scroll away: only while the pager is
 * visible, in touch mode and outside TV mode. The toolbar's own scroll flags are saved in onCreate
 * and reapplied from there, and a preference listener recomputes them when the tv_mode key
 * changes.
 */
package ru.bellevio.android.iptv.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import app.core.AdController;
import app.core.ResourceIds;
import app.core.util.AppPrefs;
import app.core.util.ThemeHelper;

import ua.net.ku.deltatv.R;

/**
 * Activity with tabs, a view pager, a progress view and an empty state.
 */
abstract public class PagerActivity extends IptvBaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public View progressContainer;
    public EmptyStateHolder emptyState;

    /**
     * Mirrors whether the progress view is shown, so repeated calls with the same value do
     * nothing.
     */
    public boolean progressVisible;
    /**
     * Flags read from the toolbar layout at creation and reapplied when scrolling is allowed; 0
     * keeps the toolbar fixed.
     */
    public int scrollFlags;
    public Toolbar toolbar;

    /**
     * Hides or shows a progress bar.
     *
     * @param progressVisible Is progress visible or not.
     */
    public final void setProgressVisible(boolean progressVisible) {

        // A change swaps pager and progress visibility and invalidates the options menu so it is
        // rebuilt for the new state.
        if (this.progressVisible != progressVisible) {
            this.progressVisible = progressVisible;
            setPagerVisible(!progressVisible);
            progressContainer.setVisibility(progressVisible ? View.VISIBLE : View.GONE);

            supportInvalidateOptionsMenu();
        }
    }

    public boolean canShowPager() {
        // The pager may appear only while the progress view is not on screen and the empty state
        // is off.
        return !progressContainer.isShown() && !emptyState.empty;
    }

    public void setPagerVisible(boolean visible) {
        viewPager.setVisibility(visible ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateScrollFlags(visible);
    }

    /**
     * With the pager visible in touch mode and TV mode off, the saved flags apply; leaving touch
     * mode or turning TV mode on sets 0 instead.
     */
    public final void updateScrollFlags(boolean visible) {
        ((AppBarLayout.LayoutParams) toolbar.getLayoutParams())
                .setScrollFlags(visible && viewPager.isInTouchMode() && !AppPrefs.getInstance(this).isTvMode()
                        ? scrollFlags : 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channels);

        toolbar = findViewById(ResourceIds.toolbar);
        setSupportActionBar(toolbar);
        // Saved before setPagerVisible below, which reads both toolbar and scrollFlags.
        scrollFlags = ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags();

        tabLayout = findViewById(ResourceIds.tabs);
        viewPager = findViewById(ResourceIds.pager);

        // Built after setContentView because its constructor looks up views of this layout.
        this.emptyState = new EmptyStateHolder();
        progressContainer = findViewById(ResourceIds.progress_container);

        // Starts with the pager shown and applies the matching scroll flags.
        setPagerVisible(true);

        // Register listener to track updates.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Holder of the empty state views.
     */
    public class EmptyStateHolder {

        public View containerView;
        public TextView messageView;
        public Button retryButton;
        public Button changeButton;
        public View buttonsContainer;
        public boolean empty;

        private EmptyStateHolder() {
            containerView = findViewById(ResourceIds.empty_text_container);

            messageView = containerView.findViewById(ResourceIds.empty_text);

            buttonsContainer = containerView.findViewById(ResourceIds.buttons_container);

            retryButton = buttonsContainer.findViewById(ResourceIds.retry_button);
            changeButton = buttonsContainer.findViewById(ResourceIds.change_button);
        }

        /**
         * Display empty state (no channels are loaded).
         */
        public void showEmptyState() {
            // Hides the pager and, when the activity also implements AdController, the ad.
            setEmptyVisible(true);
            if (PagerActivity.this instanceof AdController) {
                ((AdController)PagerActivity.this).setAdVisible(false);
            }
        }

        /**
         * Each button is shown only if requested and enabled, and the container is hidden when
         * neither is: showRetry true with a disabled retry button and showChange false hides both
         * buttons and the container.
         */
        public void showMessage(CharSequence message, boolean showRetry, boolean showChange) {
            messageView.setText(message);

            boolean isRetryVisible = updateButtonVisibility(retryButton, showRetry);
            boolean isChangeVisible = updateButtonVisibility(changeButton, showChange);

            buttonsContainer.setVisibility(isRetryVisible || isChangeVisible
                    ? View.VISIBLE : View.GONE);
        }

        public final void setEmptyVisible(boolean empty) {
            // Acts only on change, as setProgressVisible does.
            if (this.empty != empty) {
                this.empty = empty;

                setPagerVisible(!empty);
                containerView.setVisibility(empty ? View.VISIBLE : View.GONE);
                supportInvalidateOptionsMenu();
            }
        }

        public final boolean updateButtonVisibility(Button button, boolean enableButton) {
            boolean isVisible = enableButton && button.isEnabled();
            button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            return isVisible;
        }
    }

    @Override
    public void applyTheme() {
        ThemeHelper.applyNoActionBarTheme(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("tv_mode".equals(key)) {
            // The TV mode setting feeds into the scroll flags, so they are recomputed when it
            // changes, for the pager as it is shown now.
            updateScrollFlags(viewPager.getVisibility() == View.VISIBLE);
        }
    }
}
