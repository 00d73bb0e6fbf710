/*
 * Replacement of outside code: the Android service of the local web-server library that the app
 * starts (com.varma.android.aws). Own code: once started it serves HTTP on 127.0.0.1:8080, each
 * request answered by ProgressiveStreamHandler, until it is destroyed.
 */
package com.varma.android.aws.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.varma.android.aws.webserver.ProgressiveStreamHandler;

public class HTTPService extends Service {
	public static final int DEFAULT_SERVER_PORT = 8080;
	public static boolean serviceRunning = false;
	public static HTTPService instance;
	private ServerSocket serverSocket;
	private Thread server;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!serviceRunning) {
			try {
				serverSocket = new ServerSocket(DEFAULT_SERVER_PORT, 8, InetAddress.getByName("127.0.0.1"));
				serviceRunning = true;
				server = new Thread(new Runnable() {
					public void run() {
						serve(serverSocket);
					}
				}, "HTTPService");
				server.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return START_STICKY;
	}

	private static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						ProgressiveStreamHandler.handle(socket);
					}
				}).start();
			} catch (IOException e) {
				// closed by stopSelf/onDestroy
			}
		}
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		try {
			serverSocket.close();
			// the port is free once the server thread has left accept()
			server.join(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
