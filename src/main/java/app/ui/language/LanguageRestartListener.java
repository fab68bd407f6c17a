/*
 * Dialog button handler that saves the chosen language to default shared preferences and then
 * restarts the app. It relaunches the package's launcher activity as a new task and ends the
 * process.
 */
package app.ui.language;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.util.InternalLaunch;
import ru.bellevio.android.iptv.common.widget.LocalePicker;

public class LanguageRestartListener implements
      DialogInterface.OnClickListener {

    public final Context context;
    public final String language;
    public final LocalePicker picker;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        persist(context, language);
        // Relaunch the launcher activity in a fresh task, then end the process
        Intent intent = Intent.makeRestartActivityTask(context.getPackageManager()
              .getLaunchIntentForPackage(context.getPackageName()).getComponent());
        // makeRestartActivityTask already sets NEW_TASK and CLEAR_TASK, and CLEAR_TOP is added on
        // top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        InternalLaunch.startInternal(context, intent);
        // Ending the process means the relaunched activity starts in a new process.
        System.exit(0);
    }

    private static void persist(Context context, String language) {
        SharedPreferences prefs =
              PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the value is on disk before System.exit ends the
        // process; apply could still be pending then.
        prefs.edit().putString("language", language).commit();
    }

    public LanguageRestartListener(LocalePicker picker, Context context, String language) {
        this.picker = picker;
        this.context = context;
        this.language = language;
    }
}
