/*
 * Runs a loopback HTTP server on its own thread and hands every request to ChannelRedirectHandler.
 * The constructor binds the socket and builds the response pipeline, getPort reports the port the
 * system chose, and run serves connections one at a time until the socket is closed.
 */
package app.http.redirect;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Local HTTP server that redirects channel requests to the channel's current stream address.
 */
public class HttpServer {

    public ServerThread thread;

    /**
     * Listens on a free port of the loopback address and answers each connection with
     * ChannelRedirectHandler, one request per connection, until the socket is closed.
     */
    public static class ServerThread extends Thread {
        private static final String TAG = ServerThread.class.getSimpleName();

        public final ServerSocket serverSocket;
        public final HttpService httpService;

        public ServerThread(Context context) throws IOException {
            super("HttpServer");
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

            UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
            // The "*" pattern matches every request path; the handler gets the application
            // context, not the caller's.
            mapper.register("*", new ChannelRedirectHandler(context.getApplicationContext()));
            // Each response gets Date, content-length or chunking, and Connection headers.
            httpService = new HttpService(HttpProcessorBuilder.create()
                    .add(new ResponseDate())
                    .add(new ResponseContent())
                    .add(new ResponseConnControl())
                    .build(), mapper);
        }

        public int getPort() {
            return serverSocket.getLocalPort();
        }

        @Override
        public void run() {
            while (!serverSocket.isClosed()) {
                HttpServerConnection connection = null;
                try {
                    Socket socket = serverSocket.accept();
                    connection = DefaultBHttpServerConnectionFactory.INSTANCE.createConnection(socket);
                    httpService.handleRequest(connection, new BasicHttpContext());
                } catch (IOException | HttpException e) {
                    // Closing the socket from another thread makes accept throw; that is the
                    // normal way to stop, so it is not logged and the loop then ends.
                    if (!serverSocket.isClosed()) {
                        Log.w(TAG, "Request failed", e);
                    }
                } finally {
                    // connection is null when accept or connection creation failed; otherwise the
                    // connection is shut down after each request, so every connection serves one
                    // request.
                    if (connection != null) {
                        try {
                            connection.shutdown();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }
}
