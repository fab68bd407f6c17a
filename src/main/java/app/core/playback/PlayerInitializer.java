package app.core.playback;

import android.content.Context;

import app.playback.model.PlayCommand;

/**
 * Two-step player start-up: prepare with a context, then play a PlayCommand and return a boolean
 * result.
 */
public interface PlayerInitializer {
    void prepare(Context context);
    boolean play(final Context context, PlayCommand playCommand);
}
