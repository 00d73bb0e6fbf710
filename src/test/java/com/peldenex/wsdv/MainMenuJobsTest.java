package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main screen's own jobs: recording, photos, the battery and card-full signs, quitting. */
public class MainMenuJobsTest extends CardTest {
	private MainMenu menu;

	/** Opens MainMenu and waits until it takes clicks (it ignores them for 2 s, while its spinner shows). */
	private void openReady() {
		menu = openMainMenu();
		waitFor("controls ready", 15000, () -> menu.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
	}

	private ImageButton button(int id) {
		return (ImageButton) menu.findViewById(id);
	}

	/** The drawable resource a button shows. */
	private static int image(ImageButton b) {
		return b.getDrawable() == null ? 0 : shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	/** The card's parameter id (lo byte), -1 if never set. */
	private int param(int id) {
		int[] v = card.getParam(id);
		return v == null ? -1 : v[1];
	}

	private static String title(AlertDialog d) {
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	/** Job 4: the rec button starts recording on the card (its icon strobes) and stops it again. */
	@Test
	public void recordStartsAndStops() {
		openReady();
		ImageButton rec = button(R.id.rec_imageButton);
		rec.performClick();
		waitFor("recording", 10000, () -> param(66) == 1 && image(rec) == R.drawable.stop_72);
		assertFalse(button(R.id.camera_imageButton).isEnabled());
		waitFor("the rec icon to strobe", 5000, () -> image(rec) == R.drawable.rec1_72);
		waitFor("the rec icon to strobe back", 5000, () -> image(rec) == R.drawable.stop_72);
		rec.performClick();
		waitFor("recording stopped", 10000, () -> param(66) == 2 && image(rec) == R.drawable.rec_72);
		assertTrue(button(R.id.camera_imageButton).isEnabled());
	}

	/** Job 5: the camera button turns to photo mode, rec takes a photo; the video button goes back. */
	@Test
	public void takesPhotoInPhotoMode() {
		openReady();
		ImageButton rec = button(R.id.rec_imageButton);
		button(R.id.camera_imageButton).performClick();
		assertEquals(R.drawable.camera_icon, image(rec));
		assertFalse(button(R.id.camera_imageButton).isEnabled());
		rec.performClick();
		assertFalse(rec.isEnabled()); // until the card reports the shot done (func 11)
		waitFor("the shot", 10000, () -> param(70) == 1 && rec.isEnabled());
		assertTrue(button(R.id.setup_imageButton).isEnabled());
		assertTrue(button(R.id.folder_imageButton).isEnabled());
		button(R.id.video_imageButton).performClick();
		assertEquals(R.drawable.rec_72, image(rec));
		assertTrue(button(R.id.camera_imageButton).isEnabled());
	}

	/** Job 6: the battery icon follows the level the card sends with its frames, and its charger. */
	@Test
	public void batteryIconFollowsCard() {
		openMainMenu();
		ImageButton battery = (ImageButton) top().findViewById(R.id.battery_imageButton);
		card.setParam(75, 0, 1);
		waitFor("low battery icon", 10000, () -> image(battery) == R.drawable.battery_l);
		card.setParam(75, 1, 1);
		waitFor("charging icon", 10000, () -> image(battery) == R.drawable.charge_battery);
	}

	/** Job 6: a full card shows the card-full dialog, and again instead of recording; live view goes on. */
	@Test
	public void fullCardShowsDialogAndBlocksRecording() {
		card.setParam(1, 0, 0);
		openReady();
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.card_capacity_full_title), title(full));
		full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the dialog closed", 5000, () -> !full.isShowing());
		button(R.id.rec_imageButton).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(full, again);
		assertEquals(menu.getString(R.string.card_capacity_full_title), title(again));
		assertNotEquals(1, param(66)); // not recording
		Surface screen = surface((MjpegView) menu.findViewById(R.id.surfaceView1));
		waitFor("live view all the same", 10000, () -> screen.lastDrawn != null);
	}

	/** Job 21: Back asks before quitting; Cancel stays with the card. (Confirm ends in System.exit.) */
	@Test
	public void backAsksBeforeQuitting() {
		openReady();
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.exiting_title), title(prompt));
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the prompt closed", 5000, () -> !prompt.isShowing());
		assertFalse(menu.isFinishing());
		assertEquals(1, param(65)); // the app is still connected
	}

	/** Job 21: when the phone's Wi-Fi drops, MainMenu says the link is lost and closes the card. */
	@Test
	public void wifiLossShowsDialog() {
		openReady();
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						false, NetworkInfo.State.DISCONNECTED)));
		waitFor("the Wi-Fi lost dialog", 10000, () -> menu.getString(R.string.wifi_state).equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith(menu.getString(R.string.wifi_disconnected)));
		assertFalse(DxtWiFi.sdCard.isCardConnected());
	}
}
