/*
 * Marks activity starts as coming from inside the app with a boolean intent extra, and lets an
 * activity check for that mark. restartActivity finishes the activity and relaunches it with its
 * own intent, pointed at its own class and marked.
 */
package app.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class InternalLaunch {
   public static void restartActivity(Activity activity) {
      activity.finish();
      Intent intent = activity.getIntent();
      intent.setClass(activity, activity.getClass());
      intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.valueOf(true));
      activity.startActivity(intent);
   }

   public static void startInternal(Context context, Intent intent) {
      intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.valueOf(true));
      context.startActivity(intent);
   }

   public static boolean isInternalLaunch(Activity activity) {
      // An intent without the extra reads as false.
      return activity.getIntent().getBooleanExtra("ru.bellevio.android.iptv.internalLaunch", false);
   }
}
