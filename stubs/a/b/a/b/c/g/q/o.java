/*
 * Stand-in for the Google Cast SDK's internal load request of RemoteMediaClient (obfuscated here
 * as a.b.a.b.c.g.q.o; what RemoteMediaClient.load(MediaLoadRequestData) sends), written for
 * running the app under Robolectric.
 */
package a.b.a.b.c.g.q;

import com.google.android.gms.cast.MediaLoadRequestData;

/**
 * Loads a media item on the receiver; its result comes once the receiver opened the stream or
 * failed to.
 */
public class o extends d_2.Request {

    private final MediaLoadRequestData loadRequestData;

    public o(d_2 client, MediaLoadRequestData loadRequestData) {
        super(client);
        this.loadRequestData = loadRequestData;
    }

    @Override
    protected void execute() {
        client.load(loadRequestData, this);
    }

    @Override
    protected boolean answersAtOnce() {
        return false;
    }
}
