/*
 * Turns libVLC media player events into PlayerEvents for the state holder, keeps PlaybackPosition
 * updated from time and length events, and asks VlcVideoLayout to size the surface on time ticks.
 * The switch handles each event type first. Then any type found in eventMap is forwarded as well,
 * so Opening, Playing and LengthChanged pass through both. Fields carry state between events:
 * buffering, playbackStarted and visualStartPending decide when a time tick reports Playing,
 * VisualStarted and VisualPlaying, and paused turns a stop into a pause.
 */
package app.player.vlc;

import android.content.Context;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import e.a.a.a.a.l0.state.PlayerEvent;
import e.a.a.a.a.l0.state.PlayerState;
import e.a.a.a.a.l0.state.PlayerStateHolder;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public class PlayerEventHandler implements MediaPlayer.EventListener {

    /**
     * Static and filled once per class load. The types listed here are forwarded after the switch,
     * whatever the switch did with them.
     */
    public static final SparseArray<PlayerEvent> eventMap;
    static {
        //noinspection Convert2Diamond
        eventMap = new SparseArray<PlayerEvent>();
        // Fills the shared table of event names
        new VlcEventLogger();
        eventMap.put(MediaPlayer.Event.EncounteredError, PlayerEvent.Error);
        eventMap.put(MediaPlayer.Event.Opening, PlayerEvent.Opening);
        eventMap.put(MediaPlayer.Event.Buffering, PlayerEvent.Buffering);
        eventMap.put(MediaPlayer.Event.Playing, PlayerEvent.Playing);
        eventMap.put(MediaPlayer.Event.Paused, PlayerEvent.Paused);

        // Метаданные
        eventMap.put(MediaPlayer.Event.SeekableChanged, PlayerEvent.SeekableChanged);
        eventMap.put(MediaPlayer.Event.LengthChanged, PlayerEvent.LengthChanged);
    }

    public final Context context;
    public final VlcVideoLayout videoLayout;
    public final PlayerStateHolder stateListener;
    public final PlaybackPosition position;
    public final AtomicReference<MediaPlayer> mediaPlayer;

    /**
     * Only when this is set is MediaChanged reported and the position reset; the flag is cleared
     * on use, so one change is reported once.
     */
    public boolean mediaChanging;
    public boolean playbackStarted;
    public boolean visualStartPending;
    public boolean paused;
    public boolean buffering;

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                if (mediaChanging) {
                    mediaChanging = false;

                    stateListener.onEvent(PlayerEvent.MediaChanged);
                    position.reset();
                }

                break;

            case MediaPlayer.Event.Opening:
                buffering = false;
                // Each new opening arms one VisualStarted report for the first tick that reaches
                // visual playback.
                visualStartPending = true;
                paused = false;
                break;

            case MediaPlayer.Event.Buffering:
                buffering = true;
                break;

            case MediaPlayer.Event.Playing:
                playbackStarted = true;
                break;

            case MediaPlayer.Event.Stopped:
                // A stop that follows setPaused(true) is reported as Paused, not Stopped.
                if (paused) {
                    stateListener.onEvent(PlayerEvent.Paused);
                } else {
                    stateListener.onEvent(PlayerEvent.Stopped);
                }
                position.reset();
                break;

            case MediaPlayer.Event.EndReached:
                // Outside the Showing state, an end is an error unless a known length equals the
                // last time seen. For example, length 60000 with lastTime 60000 ends normally,
                // while lastTime 59000 reports Error first. EndReached and Stopped follow in both
                // cases.
                if (stateListener.getCurrentState() != PlayerState.Showing) {
                    long length = position.getDuration();
                    if (!(length > 0 && length == position.lastTime)) {
                        stateListener.onEvent(PlayerEvent.Error);
                    }
                }
                stateListener.onEvent(PlayerEvent.EndReached);
                stateListener.onEvent(PlayerEvent.Stopped);
                position.reset();
                break;

            case MediaPlayer.Event.TimeChanged:
                // Surface sizing is retried on time ticks until it is applied. When an update
                // leaves no layout pending, sizeApplied is cleared so later ticks try again.
                if (!videoLayout.layoutPending && !videoLayout.sizeApplied) {
                    videoLayout.updateSurfaceSize();
                    if (!videoLayout.layoutPending) {
                        videoLayout.sizeApplied = false;
                    }
                }

                MediaPlayer player = mediaPlayer.get();
                if (player != null) {
                    long time = player.getTime();
                    // When no time has been seen yet and no positive length is known, the first
                    // time becomes the offset, so position starts at 0. For example, a first tick
                    // at 120000 gives position 0.
                    if (position.lastTime == -1 && position.length <= 0) {
                        position.startOffset = time;
                    }
                    position.lastTime = time;
                }

                // Reached either after buffering or after playback was marked started by a Playing
                // event or an audio track selection.
                if (buffering || playbackStarted) {
                    buffering = false;

                    // Playing from VLC is already forwarded through eventMap, so it is sent here
                    // only when buffering alone led to this point.
                    if (!playbackStarted) {
                        stateListener.onEvent(PlayerEvent.Playing);
                    }

                    // Ждем запуска каста, если требуется
                    ChromecastService service = ChromecastService.getInstance(context);
                    RemoteMediaClient client = service.getRemoteMediaClient();
                    // While a cast client exists but its media channel is not attached, the
                    // handler exits here with playbackStarted still set, so the next tick tries
                    // again.
                    if (client != null && !client.isMediaChannelAttached()) {
                        break;
                    }

                    playbackStarted = false;

                    if (visualStartPending) {
                        visualStartPending = false;
                        stateListener.onEvent(PlayerEvent.VisualStarted);
                    }

                    stateListener.onEvent(PlayerEvent.VisualPlaying);
                }

                break;

            case MediaPlayer.Event.ESAdded:
                switch (event.getEsChangedType()) {
                    case Media.Track.Type.Audio:
                        stateListener.onEvent(PlayerEvent.AudioOutputAttached);
                        break;

                    case Media.Track.Type.Text:
                        stateListener.onEvent(PlayerEvent.SubtitleOutputAttached);
                        break;
                }

                break;

            case MediaPlayer.Event.ESSelected:
                switch (event.getEsChangedType()) {
                    case Media.Track.Type.Audio:
                        // Selecting an audio track counts as a start, so audio-only media still
                        // reaches VisualPlaying on the next tick.
                        playbackStarted = true;
                        break;

                    case Media.Track.Type.Video:
                        stateListener.onEvent(PlayerEvent.VideoOutputSelected);
                        break;
                }
                break;

            case MediaPlayer.Event.Vout:
                // Уведомление о создании интерфейса вывода изображения
                if (event.getVoutCount() != 0) {
                    return;
                }
                break;

            case MediaPlayer.Event.LengthChanged:
                // The new length feeds getDuration and the end check above; LengthChanged is also
                // forwarded after the switch.
                position.length = event.getLengthChanged();
                break;
        }

        PlayerEvent playerEvent = eventMap.get(event.type);
        if (playerEvent != null) {
            stateListener.onEvent(playerEvent);
        }
    }

    /**
     * Only a pause is reported right away; unpausing just clears the flag so the next stop is
     * reported as Stopped.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            stateListener.onEvent(PlayerEvent.Paused);
        }
    }

    public PlayerEventHandler(
            Context context,
            VlcVideoLayout videoLayout,
            PlayerStateHolder stateListener,
            PlaybackPosition position,
            AtomicReference<MediaPlayer> mediaPlayer) {
        this.context = context;
        this.videoLayout = videoLayout;
        this.stateListener = stateListener;
        this.position = position;
        this.mediaPlayer = mediaPlayer;
    }
}
