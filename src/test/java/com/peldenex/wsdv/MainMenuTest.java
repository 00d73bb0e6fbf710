/*
 * Checks that MainMenu's live view draws the card's frames: it waits for the Surface attached to
 * its MjpegView to record a drawn bitmap, checks its 640x480 size and background colour, then
 * waits for newer frames.
 */
package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

public class MainMenuTest extends CardTest {

	/** Job 3: MainMenu's live view shows the frames the camera sends. */
	@Test
	public void liveViewShowsCameraFrames() {
		MainMenu menu = openMainMenu();
		Surface screen = surface((MjpegView) menu.findViewById(R.id.surfaceView1));
		waitFor("a frame on the live view", 20000, () -> screen.lastDrawn != null);
		Bitmap frame = screen.lastDrawn;
		assertEquals(640, frame.getWidth());
		assertEquals(480, frame.getHeight());
		int background = frame.getPixel(10, 10); // the stand-in's frames are 0x204080 with text
		// The third argument is a tolerance, so each channel may be up to 8 away from the expected
		// value.
		assertEquals(0x20, Color.red(background), 8);
		assertEquals(0x40, Color.green(background), 8);
		assertEquals(0x80, Color.blue(background), 8);
		int posted = screen.posted;
		// Both conditions are needed: more than three further posts and a bitmap other than the
		// first one.
		waitFor("more frames", 10000, () -> screen.posted > posted + 3 && screen.lastDrawn != frame);
	}
}
