/*
 * Builds a non-cancelable alert for a warning type stored as an enum ordinal under typeKey in the
 * arguments. Each of the three buttons hands off to its own listener class, which looks the type
 * up again through getWarningType. fromQuestion maps libVLC question dialogs to a warning type by
 * their titles.
 */
package app.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.strings.LogStrings;

import app.core.StringIds;
import app.core.util.AppPrefs;

import ru.bellevio.android.iptv.common.player.VideoActivity;

public class PerformanceWarningDialog extends DialogFragment
{
    public static String typeKey = "type";
    public static WarningType getWarningType(PerformanceWarningDialog instance) {
        // The stored ordinal indexes values(); a missing key reads as 0, the first constant.
        return WarningType.values()[instance.getArguments().getInt(typeKey)];
    }

    public enum WarningType
    {
        PerformanceWarning;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Back and outside touches do not close the alert, so the user must pick one of the
        // buttons.
        setCancelable(false);
        VideoActivity activity = (VideoActivity) requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        Bundle args = getArguments();
        WarningType type = WarningType.values()[args.getInt(typeKey)];
        switch(type)
        {
            case PerformanceWarning:
                builder.setTitle(StringIds.dialog_performance_warning_title);
                builder.setMessage(StringIds.dialog_performance_warning_message);
                break;
        }

        builder.setPositiveButton(android.R.string.ok, new TranscodingDisableListener(this));
        builder.setNeutralButton(StringIds.ok_never_ask, new TranscodingEnableListener(this));
        builder.setNegativeButton(android.R.string.cancel, new ExitClickListener(this, activity));

        return builder.create();
    }

    /**
     * Always stores the transcoding flag as true; never_ask only adds the second flag.
     */
    public static void setTranscodingEnabled(PerformanceWarningDialog dialog, boolean never_ask)
    {
        AppPrefs prefs = AppPrefs.getInstance(dialog.requireContext());
        LogStrings.putBoolean(prefs.prefs, "cast_transcoding_enabled", true);
        if (never_ask)
            LogStrings.putBoolean(prefs.prefs, "chromecast_transcoding_enabled_never_ask", true);
    }

    /**
     * Titles are matched exactly. An "Insecure site" question is dismissed at once and returns
     * null, so nothing is shown for it; an unknown title returns null and leaves its dialog open.
     */
    public static @Nullable WarningType fromQuestion(org.videolan.libvlc.Dialog.QuestionDialog dialog)
    {
        String title = dialog.getTitle();
        if ("Insecure site".equals(title))
        {
            dialog.dismiss();
            return null;
        }
        else if ("Performance warning".equals(dialog.getTitle()))
            return WarningType.PerformanceWarning;

        return null;
    }
}
