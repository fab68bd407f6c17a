/*
 * HTTP request handler that reads a channel's stored url, using the id in the request path, and
 * answers with a permanent redirect to that url's directory. One further path segment from the
 * request may be appended to it. Any lookup failure, including a malformed path, a non-numeric id
 * or a missing row, answers 404 instead.
 */
package app.http.redirect;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import app.core.factory.Utils;

public class ChannelRedirectHandler implements HttpRequestHandler {
    private static final String logTag = ChannelRedirectHandler.class.getSimpleName();

    private final Context context;

    public ChannelRedirectHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) {
        RequestLine requestLine = request.getRequestLine();

        String uri = requestLine.getUri();
        String targetUri = null;

        Cursor cursor = null;
        try {
            // A path such as "/x/42/seg.ts" splits into "", "x", "42" and "seg.ts", so index 2
            // holds the id.
            String[] requestSpan = uri.split("/");
            if (requestSpan.length >= 3) {
                // [2] is the channel id, [3] is an optional segment
                long channelId = Integer.parseInt(requestSpan[2]);
                cursor = context.getContentResolver().query(
                        ContentUris.withAppendedId(Utils.providerUris.channelsUri(), channelId),
                        new String[]{"url"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String channelUri = cursor.getString(0);

                    // Keeps everything through the last slash, so "a/b/index.m3u8" becomes "a/b/";
                    // a url without a slash after index 0 is used unchanged.
                    int slashIndex = channelUri.lastIndexOf('/');
                    if (slashIndex > 0)
                        channelUri = channelUri.substring(0, slashIndex + 1);

                    // Only the fourth segment is appended; any later segments are ignored.
                    if (requestSpan.length > 3)
                        channelUri += requestSpan[3];

                    targetUri = channelUri;
                }
            }
        } catch (Throwable t) {
            // Any failure leaves targetUri null, which produces the 404 below.
            Utils.logWarning(logTag, "Can't get target uri for " + uri, t);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (targetUri == null) {
            Utils.logWarning(logTag, "Can't get target uri from request " + requestLine);
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } else {
            response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);
            response.addHeader("Location", targetUri);
        }
    }
}
