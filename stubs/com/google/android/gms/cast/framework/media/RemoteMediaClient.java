/*
 * Stand-in for the Google Cast SDK class
 * com.google.android.gms.cast.framework.media.RemoteMediaClient, written for running the app under
 * Robolectric. It extends the obfuscated name a.b.a.b.c.g.q.d_2, which holds the work, so a
 * RemoteMediaClient passes wherever the code expects a d_2.
 */
package com.google.android.gms.cast.framework.media;

import a.b.a.b.c.g.q.d_2;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;

public class RemoteMediaClient extends d_2 {

    public RemoteMediaClient(CastSession session) {
        super(session);
    }

    public MediaInfo getMediaInfo() {
        return g();
    }
}
