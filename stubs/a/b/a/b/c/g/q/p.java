/*
 * Stand-in for the Google Cast SDK's internal stop request of RemoteMediaClient (obfuscated here
 * as a.b.a.b.c.g.q.p; what RemoteMediaClient.stop(JSONObject) sends), written for running the app
 * under Robolectric.
 */
package a.b.a.b.c.g.q;

import org.json.JSONObject;

/**
 * Stops the receiver's playback.
 */
public class p extends d_2.Request {

    public p(d_2 client, JSONObject customData) {
        super(client);
    }

    @Override
    protected void execute() {
        client.stop();
    }
}
