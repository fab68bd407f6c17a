package app.core.playback;

import android.content.Context;

import app.playback.model.PlayCommand;

/**
 * A player started by intent: tryPlay returns whether it started the PlayCommand, and
 * showNotFound tells the user when it did not.
 */
public interface PlayerInitializer {
    void showNotFound(Context context);
    boolean tryPlay(final Context context, PlayCommand playCommand);
}
