/*
 * Shows four seek bars for aspect ratio, brightness, scale and clock mode. Each change the user
 * makes is written straight to a host interface, then its label is updated; refresh does the
 * reverse, reading the hosts to place every bar and label. The hosts are resolved in onAttach,
 * from ServiceRegistry or else from the attaching context. They must be set before onCreateDialog
 * runs, because refresh uses both of them.
 */
package app.player.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.StyleIds;
import app.core.util.AppPrefs.ClockMode;
import app.core.util.ServiceRegistry;
import app.playback.model.VideoOptions.AspectRatio;

public class VideoSettingsDialog extends DialogFragment
{
    /**
     * Brightness is exchanged as a fraction where 1.0 means 100 percent.
     */
    public interface ScreenController
    {
        boolean isBrightnessAuto();
        float getBrightness();
        void setBrightness(float brightness);
    }

    public ScreenController brightnessHost;

    public interface SettingsHost
    {
        AspectRatio getAspectRatio();
        int getScale();
        void setScale(int scale);
        void setAspectRatio(AspectRatio aspectRatio);
        ClockMode getClock();
        void setClock(ClockMode clock);
    }

    public SettingsHost settings;

    public SeekBar aspectSeek;
    public TextView aspectRatioView;
    public TextView brightnessView;
    public TextView scaleView;
    public TextView clockView;
    public SeekBar brightnessSeek;
    public SeekBar scaleSeek;
    public SeekBar clockSeek;

    /**
     * Passes on only changes made by the user, so the setProgress calls in refresh do not write
     * back to the hosts.
     */
    public abstract static class SeekListener implements SeekBar.OnSeekBarChangeListener
    {
        public abstract void onUserProgress(int progress);

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser)
        {
            if(fromUser)
                onUserProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    public SeekBar.OnSeekBarChangeListener aspectListener = new SeekListener()
    {
        @Override
        public void onUserProgress(int progress)
        {
            // Progress is the enum ordinal; the bar's maximum is values().length - 1, which keeps
            // the index in range.
            AspectRatio aspectRatio = AspectRatio.values()[progress];
            settings.setAspectRatio(aspectRatio);
            refresh();
        }
    };

    public SeekBar.OnSeekBarChangeListener brightnessListener = new SeekListener()
    {
        @Override
        public void onUserProgress(int progress)
        {
            // Bar position is offset by one, so position 0 gives 1% and never 0. For example,
            // position 49 sets 0.50 and shows 50%.
            brightnessHost.setBrightness((progress + 1.0f) / 100);
            showBrightness(progress + 1);
        }
    };

    public SeekBar.OnSeekBarChangeListener scaleListener = new SeekListener()
    {
        @Override
        public void onUserProgress(int progress)
        {
            // Scale starts at 50: position 0 is 50% and position 50 is 100%.
            int scale = progress + 50;
            settings.setScale(scale);
            showScale(scale);
        }
    };

    public SeekBar.OnSeekBarChangeListener clockListener = new SeekListener()
    {
        @Override
        public void onUserProgress(int progress)
        {
            // Progress indexes ClockMode constants, in range because the bar's maximum is
            // values().length - 1.
            ClockMode clock = ClockMode.values()[progress];
            settings.setClock(clock);
            showClock(clock);
        }
    };

    public final void showBrightness(int progress)
    {
        brightnessView.setText(String.format("%s: %d%%", getString(StringIds.brightness), progress));
    }

    public final void showScale(int scale)
    {
        scaleView.setText(String.format("%s: %d%%", getString(StringIds.scale), scale));
    }

    public final void showClock(ClockMode clock)
    {
        clockView.setText(String.format("%s: %s", getString(StringIds.preference_show_clock), requireContext().getString(clock.labelRes)));
    }

    public final void refresh()
    {
        AspectRatio aspectRatio = settings.getAspectRatio();
        aspectRatioView.setText(String.format("%s: %s", getString(StringIds.aspect_ratio), requireContext().getString(aspectRatio.labelResId)));
        aspectSeek.setProgress(aspectRatio.ordinal());

        ScreenController host = brightnessHost;
        int visibility = View.VISIBLE;
        // With automatic brightness on, the bar and its label are hidden and their values are not
        // updated.
        if (host.isBrightnessAuto())
            visibility = View.GONE;
        else
        {
            // This is the inverse of the listener: a brightness of 0.505 truncates to 50% and
            // places the bar at 49.
            int percentage = (int)(host.getBrightness() * 100);
            showBrightness(percentage);
            brightnessSeek.setProgress(percentage - 1);
        }

        brightnessSeek.setVisibility(visibility);
        brightnessView.setVisibility(visibility);

        int scale = settings.getScale();
        showScale(scale);
        // Inverse of the scale listener: a scale of 100 places the bar at 50.
        scaleSeek.setProgress(scale - 50);

        ClockMode clock = settings.getClock();
        showClock(clock);
        clockSeek.setProgress(clock.ordinal());
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds.dialog_video_player_settings, null);

        aspectSeek = view.findViewById(ResourceIds.aspect_ratio);
        // The maximum is set before refresh calls setProgress, since SeekBar clamps progress to
        // its maximum.
        aspectSeek.setMax(AspectRatio.values().length - 1);
        aspectSeek.setOnSeekBarChangeListener(aspectListener);
        aspectRatioView = view.findViewById(ResourceIds.aspect_ratio_value);

        brightnessSeek = view.findViewById(ResourceIds.brightness);
        brightnessSeek.setOnSeekBarChangeListener(brightnessListener);
        brightnessView = view.findViewById(ResourceIds.brightness_value);

        scaleSeek = view.findViewById(ResourceIds.scale);
        scaleSeek.setOnSeekBarChangeListener(scaleListener);
        scaleView = view.findViewById(ResourceIds.scale_value);

        clockSeek = view.findViewById(ResourceIds.clock);
        clockSeek.setMax(ClockMode.values().length - 1);
        clockSeek.setOnSeekBarChangeListener(clockListener);
        clockView = view.findViewById(ResourceIds.clock_value);
        // Runs only after every view has been found, because refresh writes to all of them.
        refresh();

        Dialog dialog = new Dialog(getActivity(), StyleIds.TransparentDialog);
        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        Object host = ServiceRegistry.services.get(SettingsHost.class);
        // A registered host takes precedence; otherwise the context must implement the interface,
        // or the cast throws ClassCastException.
        settings = host == null ? (SettingsHost) context : (SettingsHost) host;

        host = ServiceRegistry.services.get(ScreenController.class);
        brightnessHost = host == null ? (ScreenController) context : (ScreenController) host;
    }
}
