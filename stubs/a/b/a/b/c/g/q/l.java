/*
 * Stand-in for one of the Google Cast SDK's internal (RemoteMediaClient, int, JSONObject) requests
 * of RemoteMediaClient (obfuscated here as a.b.a.b.c.g.q.l), written for running the app under
 * Robolectric.
 */
package a.b.a.b.c.g.q;

import org.json.JSONObject;

/**
 * Which request this is cannot be told from the code (queue repeat mode, queue item removal and
 * stream volume all take these arguments); the code only waits for its result. The stand-in
 * receiver handles requests in order, so its result says that the requests sent before it are
 * done.
 */
public class l extends d_2.Request {

    public l(d_2 client, int value, JSONObject customData) {
        super(client);
    }

    @Override
    protected void execute() {
    }
}
