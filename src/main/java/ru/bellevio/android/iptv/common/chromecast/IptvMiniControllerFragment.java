/*
 * Extends the Cast mini controller to show the cast channel's logo and the title of the current
 * programme. After the activity is created, it observes ProgramManager's schedule data. When a
 * different non-null ScheduleSource arrives, it moves its own registration from the old source to
 * the new one. Each programme update from that source then resolves the cast channel through
 * ChromecastService and fills the icon and subtitle views found in onCreateView.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.core.ProgramManager;
import app.core.epg.ProgramSpan;
import app.core.image.IconLoader;
import app.core.playback.state.ScheduleSource;
import app.playback.model.PlayCommand;

import com.google.android.gms.cast.framework.R;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

/**
 * Mini controller fragment - icon and subtitles.
 */
public class IptvMiniControllerFragment extends MiniControllerFragment implements Observer {

    /**
     * These views come from the Cast framework's mini controller layout. They stay null if the
     * superclass creates no view.
     */
    public ImageView iconView;
    public TextView subtitleView;
    public IconLoader imageLoader;

    /**
     * The source this fragment is currently registered on, which scheduleObserver swaps.
     */
    public ScheduleSource scheduleSource;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = IconLoader.getInstance(requireContext());

        // The observation is bound to the activity's lifecycle rather than the fragment's, so
        // onDestroy removes it explicitly.
        ProgramManager.getInstance().scheduleData.observe(
                requireActivity(), scheduleObserver);

    }

    public Observer<? super ScheduleSource> scheduleObserver = new Observer() {
        @Override
        public void onChanged(Object o) {
            ScheduleSource newSource = (ScheduleSource) o;
            // A null source, or the one already held, is ignored, so the fragment never registers
            // twice on the same source.
            if (newSource != null && newSource != scheduleSource) {

                if (scheduleSource != null) {
                    scheduleSource.removeObserver(IptvMiniControllerFragment.this);
                }

                scheduleSource = newSource;
                newSource.addObserver(IptvMiniControllerFragment.this);
            }
        }
    };

    @Override
    public void onChanged(@Nullable Object o) {
        // The value is the current programme span, or null when there is none.
        ProgramSpan span = (ProgramSpan) o;

        Context context = getContext();
        if (context != null) {

            ChromecastService chromecastService = ChromecastService.getInstance(context);
            // Passing no default command makes resolveMediaState take the channel from the remote
            // media's custom data. Without a connected session, or when the lookup finds nothing,
            // the views are left untouched.
            PlayCommand command = chromecastService.resolvePlaybackState(null).channel;
            if (command != null) {
                imageLoader.loadIcon(command.request.title, command.request.logo,
                        iconView);

                if (span != null) {
                    subtitleView.setText(span.title);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the subtitle's space in the layout while hiding stale text.
                    subtitleView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the activity-scoped observer, which would otherwise outlive this fragment.
        ProgramManager.getInstance().scheduleData.removeObserver(scheduleObserver);

        if (scheduleSource != null) {
            // The fragment's registration on the current source is dropped through that source's
            // liveData observer set.
            scheduleSource.liveData.observers.remove(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);

        if (view != null) {
            subtitleView = view.findViewById(R.id.subtitle_view);
            iconView = view.findViewById(R.id.icon_view);
        }

        return view;
    }
}
