/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaStatus, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

/**
 * The receiver's player state at one moment.
 */
public class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;

    private final MediaQueueItem currentItem;

    public MediaStatus(int playerState, MediaQueueItem currentItem) {
        this.playerState = playerState;
        this.currentItem = currentItem;
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * 0 when nothing is loaded.
     */
    public int getCurrentItemId() {
        return currentItem != null ? currentItem.itemId : 0;
    }

    public MediaQueueItem getQueueItemById(int itemId) {
        return currentItem != null && currentItem.itemId == itemId ? currentItem : null;
    }
}
