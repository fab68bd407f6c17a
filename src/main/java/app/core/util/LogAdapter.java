/*
 * Sends the app's logging warnings to Android's Log at warning level, with or without an
 * exception.
 */
package app.core.util;

import android.util.Log;

import app.util.AppLog;

public class LogAdapter extends AppLog {
   @Override
   public void warn(String tag, String message) {
      Log.w(tag, message);
   }

   @Override
   public void warn(String tag, String message, Throwable error) {
      Log.w(tag, message, error);
   }
}
