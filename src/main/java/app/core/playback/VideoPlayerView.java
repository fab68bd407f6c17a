/*
 * Lists what the playback layer needs from the screen that shows video: window access, finishing
 * checks, progress updates, and subtitle surface and text. It also covers a dialog helper and
 * adding and removing video surfaces, where the int id from addVideoSurface is later passed to
 * removeVideoSurface. Nested callbacks give the controller fragments, brightness and volume
 * overlays, codec display and the cast overlay.
 */
package app.core.playback;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

import e.a.a.a.a.dialogs.DialogHelper;
import app.playback.model.VideoOptions;

public interface VideoPlayerView {
    interface ControllerCallbacks {
        FragmentManager getSupportFragmentManager();

        void showBrightnessOverlay(int brightness);

        void showVolumeOverlay(int volume);

        void setCodec(VideoOptions.Codec codec);

        void setCastOverlayVisible(boolean visible);
    }

    ControllerCallbacks getControllerCallbacks();
    
    void updateProgress(long time);
    boolean isFinishing();
    void finish();
    int addVideoSurface(SurfaceHolder.Callback callback, Consumer<SurfaceView> consumer);

    void removeVideoSurface(int surfaceId, SurfaceHolder.Callback callback);
    SurfaceView getSubtitlesSurface();
    TextView getSubtitlesTextView();
    Window getWindow();
    DialogHelper getFragmentNavigator();
}
