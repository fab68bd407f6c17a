package app.util;

import app.core.util.LogAdapter;

/**
 * The app's warning log. The application may replace logger; until then warnings go to Log.w.
 */
public abstract class AppLog {
    public static AppLog logger = new LogAdapter();

    public abstract void warn(String tag, String message);

    public abstract void warn(String tag, String message, Throwable error);
}
