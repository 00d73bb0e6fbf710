package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends CardTest {

	/** Job 1: with the phone on the card's Wi-Fi, Splash finds the card and opens MainMenu. */
	@Test
	public void findsCardAndOpensMainMenu() {
		MainMenu menu = openMainMenu();
		assertEquals(1, activities.size()); // Splash finished and went
		assertTrue(DxtWiFi.sdCard.isCardConnected());
		assertEquals("CARD-STANDIN", DxtWiFi.sdCard.getSSID());
		assertEquals(menu.getString(R.string.device_found) + "127.0.0.1", ShadowToast.getTextOfLatestToast());
	}
}
