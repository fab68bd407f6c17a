/*
 * Ties the mini-controller bar to Cast state: the bar and the optional ad frame are shown
 * alternately. A CastSessionListener reports connection changes through setMiniBarVisible, and a
 * shared-preference listener keeps castEnabled in step with the chromecast_enabled setting. The
 * constructor restores saved visibility before it starts listening, so later session events
 * override the restored value.
 */
package app.chromecast;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.core.ResourceIds;
import app.core.util.AppPrefs;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Controls display of the Cast mini-controller bar based on Cast session state.
 */
public class CastMiniBarController implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final FragmentActivity activity;
    public final View miniBarContainer;
    @Nullable
    public final View adFrame;
    public final CastSessionListener castSessionListener;
    public final ChromecastService chromecastService;

    public boolean castEnabled;

    /**
     * Cast counts as enabled only when the service reports Cast available and the
     * chromecast_enabled preference, default true, is on.
     */
    public final void updateCastEnabled() {
        castEnabled = chromecastService.castAvailable
                && AppPrefs.getInstance(activity).prefs.getBoolean("chromecast_enabled", true);
    }

    public CastMiniBarController(final FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        chromecastService = ChromecastService.getInstance(activity);
        // Must follow the chromecastService assignment, since updateCastEnabled reads that field.
        updateCastEnabled();

        miniBarContainer = activity.findViewById(ResourceIds.cast_mini_controller_container);
        adFrame = activity.findViewById(ResourceIds.ad_frame);

        // Without saved state the bar keeps its layout visibility until the session listener first
        // reports.
        if (savedInstanceState != null) {
            setMiniBarVisible(savedInstanceState.getBoolean("miniBarVisibility", true));
        }

        castSessionListener = new CastSessionListener(activity, this::setMiniBarVisible);
        chromecastService.addListener(castSessionListener, true);
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The ad frame, when the layout has one, is given the opposite visibility of the mini bar.
     */
    public final void setMiniBarVisible(boolean visible) {
        miniBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (adFrame != null) {
            adFrame.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("chromecast_enabled".equals(key)) {
            updateCastEnabled();
            // Invalidated so the options menu is rebuilt against the new castEnabled value.
            activity.invalidateOptionsMenu();
        }
    }
}
