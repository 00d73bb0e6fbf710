package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.peldenex.Samples;
import com.varma.android.aws.service.HTTPService;
import com.varma.android.aws.webserver.ProgressiveStreamHandler;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

public class HttpServiceTest extends CardTest {

	/**
	 * Job 22 (issue 5): MainMenu starts the local web server, which streams the card file being
	 * played; once the service stops itself (as MainMenu.exit asks) the port is closed.
	 */
	@Test
	public void servesPlayedCardFileUntilStopped() throws Exception {
		openMainMenu();
		DxtWiFi.sdCard.getFileSystem();
		waitFor("the card's file system", 20000, () -> DxtWiFi.sdCard.isFileSystemReady());
		FsDirectoryEntry clip = DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory()
				.getEntry("100MEDIA").getDirectory().getEntry("CLIP0001.AVI");
		ProgressiveStreamHandler.processingFile = clip; // as SDBrowser.playVideo
		waitFor("the web server", 10000, () -> HTTPService.serviceRunning);
		byte[][] got = new byte[1][];
		Thread get = new Thread(() -> got[0] = fetch("http://127.0.0.1:8080/CLIP0001.AVI"));
		get.start();
		waitFor("the file over HTTP", 30000, () -> !get.isAlive());
		assertArrayEquals(Samples.bytes("CLIP0001.AVI"), got[0]);

		HTTPService.instance.stopSelf();
		waitFor("the web server to stop", 10000, () -> !HTTPService.serviceRunning);
		try {
			new Socket("127.0.0.1", HTTPService.DEFAULT_SERVER_PORT).close();
			fail("port 8080 still open");
		} catch (ConnectException e) {
			// closed
		}
	}

	private static byte[] fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
