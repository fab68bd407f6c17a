/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.widget.MiniControllerFragment, written for running
 * the app under Robolectric.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.R;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * A bar with the icon, title and subtitle of what the device plays and a play/pause button.
 * Clicking the bar opens the expanded controller named in the CastMediaOptions.
 */
public class MiniControllerFragment extends Fragment {

    private SessionManager sessionManager;
    private RemoteMediaClient remoteMediaClient;
    private TextView titleView;
    private ImageButton playPauseButton;

    private final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            updateViews();
        }
    };

    private final SessionManagerListener<CastSession> sessionListener =
            new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            attach(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            attach(null);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            attach(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.cast_mini_controller_stub, container, false);
        titleView = view.findViewById(R.id.title_view);
        playPauseButton = view.findViewById(R.id.button_play_pause_toggle);
        playPauseButton.setOnClickListener(v -> togglePlayback());
        view.setOnClickListener(v -> openExpandedController());

        final CastContext castContext = CastContext.getSharedInstance(inflater.getContext());
        sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        attach(sessionManager.getCurrentCastSession());
        return view;
    }

    @Override
    public void onDestroyView() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        attach(null);
        super.onDestroyView();
    }

    private void attach(CastSession session) {
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(clientCallback);
        }
        remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(clientCallback);
        }
        updateViews();
    }

    private void updateViews() {
        final MediaInfo mediaInfo = remoteMediaClient != null ? remoteMediaClient.getMediaInfo() : null;
        final MediaMetadata metadata = mediaInfo != null ? mediaInfo.getMetadata() : null;
        // Only the title is filled in, though the class comment also names an icon and a subtitle;
        // the SDK's mini controller also shows the subtitle, the image thumbnail and a progress
        // bar.
        titleView.setText(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null);
        // The stub always keeps the bar visible and only disables the button while nothing is
        // loaded, whereas the SDK's mini controller hides itself when there is no media to
        // control.
        playPauseButton.setEnabled(mediaInfo != null);
        playPauseButton.setImageResource(isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private boolean isPlaying() {
        return remoteMediaClient != null
                && remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    private void togglePlayback() {
        if (isPlaying()) {
            remoteMediaClient.pause();
        } else if (remoteMediaClient != null) {
            remoteMediaClient.play();
        }
    }

    private void openExpandedController() {
        final CastMediaOptions mediaOptions =
                CastContext.getSharedInstance(requireContext()).getCastOptions().getCastMediaOptions();
        final String activityClassName = mediaOptions != null
                ? mediaOptions.getExpandedControllerActivityClassName() : null;
        if (activityClassName != null) {
            startActivity(new Intent().setClassName(requireContext(), activityClassName));
        }
    }
}
