/*
 * Replacement of outside code: the request handler of the local web-server library
 * (com.varma.android.aws). Own code: a GET for the name of processingFile streams that card file
 * through the app's own DxtWiFi.sdCard.writeFileTo, with its Content-Length; any other name gets
 * 404.
 */
package com.varma.android.aws.webserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;

import android.os.Handler;

import com.peldenex.wsdv.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

public class ProgressiveStreamHandler {
	public static FsDirectoryEntry processingFile;
	public static Handler processingHandler;
	public static boolean complete = false;

	public static void handle(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String[] request = in.readLine().split(" ");
			while (!in.readLine().isEmpty()) {
				// headers are not needed
			}
			String name = URLDecoder.decode(request[1].substring(1), "UTF-8");
			OutputStream out = socket.getOutputStream();
			FsDirectoryEntry entry = processingFile;
			if (entry == null || !entry.getName().equals(name)) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				long length = entry.getFile().getLength();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/*\r\nContent-Length: " + length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				DxtWiFi.sdCard.writeFileTo(out, entry, 0, length);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
