/*
 * Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaQueueItem, written for
 * running the app under Robolectric.
 */
package com.google.android.gms.cast;

/**
 * An item of the receiver's queue.
 */
public class MediaQueueItem {

    final int itemId;

    public MediaQueueItem(int itemId) {
        this.itemId = itemId;
    }
}
