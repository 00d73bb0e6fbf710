/*
 * Stand-in for the Android host (own code, not part of the app): does only the phone's part, so
 * that the app can be started on a machine without a phone or a card. With the card stand-in
 * serving an image made from stubs/card/sample and the phone's Wi-Fi on and joined to the card's
 * network (CardTest), it launches Splash from the manifest's launcher intent under Robolectric,
 * runs the main looper while the app finds the card and opens MainMenu, keeps it running for
 * start.seconds and saves the screen as target/screen.png.
 *
 * Run: mvn -B package -Pstart [-Dstart.seconds=20]
 */
package com.peldenex.wsdv;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends CardTest {

	@Test
	public void run() throws Exception {
		openMainMenu();
		System.out.println("MainMenu open, card " + DxtWiFi.sdCard.getSSID() + " at " + DxtWiFi.sdCard.getIP());
		long seconds = Long.getLong("start.seconds", 20);
		long end = System.nanoTime() + seconds * 1000000000L;
		waitFor(seconds + " s", seconds * 1000 + 5000, () -> System.nanoTime() > end);
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Surface liveView = surface((MjpegView) top().findViewById(R.id.surfaceView1));
		System.out.println(top().getClass().getSimpleName() + " on top, " + liveView.posted
				+ " live-view frames shown; screen saved to " + png.getAbsolutePath());
	}
}
