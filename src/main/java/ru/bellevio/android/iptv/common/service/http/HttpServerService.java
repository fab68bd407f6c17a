/*
 * Runs a local HTTP proxy as a sticky Android service and forwards play requests to it. Each start
 * command starts one HttpServer.ServerThread if server.thread is empty, rewrites the incoming URI
 * through Utils.buildProxyUri with that thread's port and the channelId extra, and passes a copy
 * of the intent to PlayIntentTask.send. onDestroy closes that thread's server socket, clears
 * server.thread so a later start builds a new one, and tells every PlayerHost in
 * PlayIntentTask.hosts that its player was detached.
 */
package ru.bellevio.android.iptv.common.service.http;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import app.core.factory.Utils;
import app.http.redirect.HttpServer;
import app.http.redirect.PlayIntentTask;
import app.http.redirect.PlayerHost;

import java.io.IOException;

public class HttpServerService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public final HttpServer server = new HttpServer();
	public final String tag = HttpServerService.class.getSimpleName();

	@Override
	public void onDestroy() {

		HttpServer.ServerThread thread = server.thread;
		if (thread != null) {
			try {
				thread.serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			server.thread = null;
		}

		for (PlayerHost h : PlayIntentTask.hosts)
			h.onPlayerDetached();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            HttpServer.ServerThread thread = server.thread;
            if (thread == null) {
                thread = new HttpServer.ServerThread(this);
                thread.start();
                server.thread = thread;
            }
        } catch (IOException e)
            {
            }

		if (intent != null) {
			Uri data = intent.getData();
			if (data != null) {
                Intent streamIntent = new Intent();
                HttpServer.ServerThread t = server.thread;
                // With no running thread the original URI is passed on unchanged; channelId is -1
                // when the extra is absent.
                data = t != null ? Utils.buildProxyUri(data, t.getPort(), intent.getLongExtra("channelId", -1)) : data;
                streamIntent.setData(data);
                streamIntent.putExtras(intent);
                HttpServer.ServerThread s = server.thread;
                // Receivers see port -1 whenever no server thread is running.
                streamIntent.putExtra("port", s == null ? -1 : s.getPort());
				PlayIntentTask.send(streamIntent);
			}
		}
		return START_STICKY;
	}

}
