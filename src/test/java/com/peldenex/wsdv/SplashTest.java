package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldenex.wifi.api.DxtWiFiManager;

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

	/** The session start in the recorder mode, called from a thread without a looper, returns. */
	@Test
	public void startFromThreadWithoutLooperReturns() throws InterruptedException {
		openMainMenu();
		DxtWiFiManager manager = DxtWiFiManager.defaultWiFiSDManager();
		manager.setLibMode(DxtWiFiManager.LIB_MODE_WCVR);
		try {
			Thread start = new Thread(() -> DxtWiFi.sdCard.start("", "", "WSDV"));
			start.setDaemon(true);
			start.start();
			start.join(5000);
			assertFalse("start still running", start.isAlive());
		} finally {
			manager.setLibMode(DxtWiFiManager.LIB_MODE_SPORT_CAM);
		}
	}
}
