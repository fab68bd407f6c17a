/*
 * Tracks the Cast connection and maps play commands to and from the Cast media they were sent as.
 * A single instance, created lazily by getInstance, decides at construction whether casting is
 * usable: the device must not be a television, Play Services must be available and the shared
 * CastContext must be obtainable. When casting is usable, it registers sessionListener, which
 * keeps castConnected in step with session events and passes them through its superclass, whose
 * listener set addListener fills. createCustomData packs a command's url, channel key, catchup and
 * codec into JSON for the cast media, and resolveMediaState reads that JSON back to rebuild the
 * command and codec.
 */
package ru.bellevio.android.iptv.common.chromecast;

import app.core.factory.Utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;

import app.catchup.CatchupParams;
import app.chromecast.CastListenerBroadcaster;
import app.core.util.MainThread;
import app.playback.model.PlayCommand;
import app.playback.model.PlayCommands;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastService implements LifecycleObserver {

    /**
     * The application context is kept instead of the caller's, so the long-lived singleton does
     * not hold on to an activity.
     */
    public final Context appContext;

    /**
     * Set once in the constructor. While false, getCastSession returns null and addListener and
     * removeListener do nothing.
     */
    public boolean castAvailable;

    public static ChromecastService instance;

    /**
     * Registered with the SessionManager in the constructor. Each override sets castConnected
     * around the call to its superclass, and listeners added through addListener live in the
     * superclass's listeners set.
     */
    public final CastListenerBroadcaster sessionListener = new CastListenerBroadcaster() {

        @Override
        public void onSessionResumed(Session castSession, boolean wasSuspended) {
            // The superclass sees the resume first, and only then the synthetic start.
            super.onSessionResumed(castSession, wasSuspended);

            castConnected = true;
            // A resumed session is also sent down onSessionStarted, the same path that marks the
            // service connected.
            super.onSessionStarted(castSession, castSession.getSessionId());
        }

        @Override
        public void onSessionEnded(Session castSession, int error) {
            // The flag is cleared before the superclass call, so anything reached through that
            // call already sees the disconnected state.
            castConnected = false;
            super.onSessionEnded(castSession, error);
        }

        @Override
        public void onSessionStarted(Session s, String sessionId) {
            // The flag is set before the superclass call for the same reason.
            castConnected = true;
            super.onSessionStarted(s, sessionId);
        }

        @Override
        public void onSessionStartFailed(Session s, int error) {
            // On this error, castConnected is cleared and the event is also forwarded as
            // onSessionEnded, so listeners get both callbacks.
            super.onSessionStartFailed(s, error);
            castConnected = false;
            super.onSessionEnded(s, error);
        }

        @Override
        public void onSessionResuming(Session s, String sessionId) {
            super.onSessionResuming(s, sessionId);
            // This calls the outer listener's own onSessionStarting, so a resuming session follows
            // the same starting path as a new one.
            onSessionStarting(s);
        }
    };

    /**
     * Written only through sessionListener, including the replay of an already connected session
     * in the constructor.
     */
    public boolean castConnected;

    public ChromecastService(Context context) {
        appContext = context.getApplicationContext();

        CastContext castContext = null;

        // Cast needs Google Play Services to be available.
        if (!Utils.isTelevision(context) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context,
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
            // An IllegalStateException from the shared instance is logged, and any other exception
            // is swallowed. In both cases castContext stays null and castAvailable ends up false.
            try {
                castContext = CastContext.getSharedInstance(context);
            } catch (IllegalStateException e) {
                Log.e("ChromecastService", "", e);
            } catch (Exception ignore) {
            }
        }

        castAvailable = castContext != null;

        if (castAvailable) {
            SessionManager sessionManager = castContext.getSessionManager();
            if (sessionManager != null) {
                // The main-thread check happens before the listener is registered with the session
                // manager.
                Utils.checkMainThread("Must be called from the main thread.");
                sessionManager.addSessionManagerListener(sessionListener, Session.class);

                CastSession session =
                        sessionManager.getCurrentCastSession();
                // A session that was connected before this instance existed is replayed as
                // starting, then started, so castConnected becomes true without waiting for a new
                // event.
                if (session != null && session.isConnected()) {
                    sessionListener.onSessionStarting(session);
                    sessionListener.onSessionStarted(session, session.getSessionId());
                }
            }
        }
    }

    /**
     * Both fields are null when nothing was resolved. codec falls back to AUTO only once custom
     * data with a url and a key has been read.
     */
    public static class PlaybackState {
        public PlayCommand channel;
        public VideoOptions.Codec codec;
    }

    /**
     * Reads the media through the singleton rather than through this object. With no connected
     * session, the result is an empty state.
     */
    public PlaybackState resolvePlaybackState(PlayCommand defaultCommand) {

        ChromecastService chromecastService = ChromecastService.getInstance(appContext);

        RemoteMediaClient client = chromecastService.getRemoteMediaClient();
        if (client != null) {
            return resolveMediaState(defaultCommand, client.getMediaInfo());
        }
        return new PlaybackState();
    }

    /**
     * Writes the keys iptv_url, iptv_key, iptv_catchup and iptv_codec, which resolveMediaState
     * reads back.
     */
    @NonNull
    public static JSONObject createCustomData(PlayCommand command) {

        PlaybackRequest p = command.request;

        JSONObject json = new JSONObject();
        try {
            json.put("iptv_url", p.url);
            json.put("iptv_key", PlayCommands.channelNumberOf(p));

            CatchupParams catchup = p.catchupOptions;
            // On Android's JSONObject, putting null removes the key. Media without catchup
            // therefore has no iptv_catchup entry at all, and the reader treats that as no
            // catchup.
            json.put("iptv_catchup", catchup != null ? catchup.toJson() : null);

            // The codec is stored by its enum name, so Codec.valueOf can restore it on the reading
            // side.
            json.put("iptv_codec", p.videoOptions.pickCodec(true).name());
        } catch (JSONException e) {
            // The object is still returned after an error, holding whichever keys were put before
            // the failure.
            Log.e("ChromecastService", "Custom data error for " + command, e);
        }

        return json;
    }

    /**
     * Returns null when there is no connected session or the session has no device.
     */
    public String getDeviceName() {
        CastSession session = getCastSession();
        if (session != null) {
            CastDevice device = session.getCastDevice();
            if (device != null) {
                return device.getFriendlyName();
            }
        }

        return null;
    }

    /**
     * Only reaches the command lookup when the media URL differs from the default. For example, a
     * default command with url "a" and media carrying iptv_url "a" keep the default unchanged,
     * including its catchup. Media with iptv_url "b" instead goes through PlayCommands.findCommand
     * using the key, the url and the media's content id.
     */
    public PlaybackState resolveMediaState(PlayCommand defaultCommand, MediaInfo mediaInfo) {
        PlaybackState state = new PlaybackState();

        Context context = appContext;

        PlayCommand command = defaultCommand;
        if (mediaInfo != null && mediaInfo.getCustomData() != null) {
            try {

                JSONObject data = mediaInfo.getCustomData();
                // getString throws if a key is missing, which jumps to the outer catch and returns
                // a state with both fields null.
                String url = data.getString("iptv_url");
                String key = data.getString("iptv_key");

                if (url == null || key == null) {
                    return state;
                }

                // Only rebuild the command when the cast media differs from the given one
                if (command == null || !url.equals(command.request.url)) {
                    // findCommand may return null. The channel is then null and no catchup is restored.
                    command = PlayCommands.findCommand(context, key, url, Uri.parse(mediaInfo.getContentId()));
                    if (command != null) {
                        try {
                            // A missing iptv_catchup makes getJSONObject throw, so catchupOptions
                            // stays as findCommand left it.
                            command.request.catchupOptions = CatchupParams.fromJson(data.getJSONObject("iptv_catchup"));
                        } catch (JSONException e) {
                            // no catchup data
                        }
                    }
                }
                // This is the default command, the looked-up command, or null when the lookup
                // found nothing.
                state.channel = command;

                try {
                    // Any failure, such as a missing key or a name no enum constant matches,
                    // yields AUTO.
                    state.codec = VideoOptions.Codec.valueOf(data.getString("iptv_codec"));
                } catch (Exception e) {
                    state.codec = VideoOptions.Codec.AUTO;
                }

            } catch (JSONException e) {
                // custom data without url or key
            }
        }
        return state;
    }

    /**
     * Returns the current session only when it is connected, otherwise null.
     */
    public CastSession getCastSession() {
        // The shared CastContext is looked up again on every call, but only after the constructor
        // has obtained it once.
        if (castAvailable) {
            SessionManager sessionManager = CastContext.getSharedInstance(appContext).getSessionManager();
            if (sessionManager != null) {
                CastSession session = sessionManager.getCurrentCastSession();
                if (session != null && session.isConnected()) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when casting is unavailable. With fireCurrent, a connected session is replayed
     * to this listener alone as starting, then started, on the main thread.
     */
    public void addListener(final SessionManagerListener<Session> listener, boolean fireCurrent) {

        if (castAvailable) {

            if (fireCurrent) {
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CastSession session = getCastSession();
                        if (session != null) {
                            listener.onSessionStarting(session);
                            listener.onSessionStarted(session, session.getSessionId());
                        }
                    }
                });
            }

            sessionListener.listeners.add(listener);
        }
    }

    public void removeListener(SessionManagerListener<Session> listener) {
        if (castAvailable) {
            sessionListener.listeners.remove(listener);
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. The context argument is
     * only used by the call that creates it.
     */
    public synchronized static ChromecastService getInstance(Context context) {
        if (instance == null) {
            instance = new ChromecastService(context);
        }
        return instance;
    }

    /**
     * @return remote media client of the current cast session or null if missing.
     */
    @Nullable
    public RemoteMediaClient getRemoteMediaClient() {
        // Returns null whenever getCastSession finds no connected session.
        CastSession castSession = getCastSession();

        return castSession != null ? castSession.getRemoteMediaClient() : null;
    }
}
