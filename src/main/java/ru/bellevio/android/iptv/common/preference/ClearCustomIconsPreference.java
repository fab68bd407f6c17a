/*
 * Confirmation dialog preference that, on a positive answer, queues a task on the channel store's
 * background handler to clear custom channel logos.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import app.core.StringIds;
import app.playlist.db.ChannelStore;
import app.playlist.db.ClearLogoTask;

public class ClearCustomIconsPreference extends DialogPreference {
    public ClearCustomIconsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Zero leaves the row with no widget layout.
        setWidgetLayoutResource(0);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final Context context = getContext();
            ChannelStore store = new ChannelStore(context);
            ChannelStore.backgroundHandler.post(new ClearLogoTask(store));
            // The toast shows as soon as the task is posted, not when it finishes.
            Toast.makeText(context, StringIds.preference_clear_custom_icons_done, Toast.LENGTH_LONG).show();
        }
    }
}
