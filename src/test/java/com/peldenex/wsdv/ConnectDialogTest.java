package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peldenex.card.CardStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 2: the dialog Splash shows when the card is not in reach, to join the card's Wi-Fi. */
public class ConnectDialogTest extends CardTest {
	private static final String CARD = "CARD-STANDIN";
	private static final String OTHER = "CARD-2";
	private final WifiManager wifi = app.getSystemService(WifiManager.class);
	private AutoConnectWiFiDialog dialog;

	/**
	 * Starts the app with the phone off the card's network, so the card is out of reach, and waits
	 * for the dialog. The phone's scan finds two cards' networks.
	 */
	private void openDialog(boolean wifiOn) {
		card.stop();
		wifi.setWifiEnabled(wifiOn);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList( // an ArrayList, as a phone's (the app casts it)
				ShadowScanResult.newInstance(CARD, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
				ShadowScanResult.newInstance(OTHER, "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -60, 2412))));
		launch();
		for (int frame = 0; frame < 320; frame++) // Splash's 5 s fade
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		waitFor("the connect dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof AutoConnectWiFiDialog);
		dialog = (AutoConnectWiFiDialog) ShadowDialog.getLatestDialog();
	}

	/** The phone's part once it is on the card's network (state COMPLETED, or DISCONNECTED on a wrong key). */
	private void phoneJoins(SupplicantState state) throws IOException {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(CARD);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(info).setSupplicantState(state);
		shadowOf(wifi).setConnectionInfo(info);
		if (state == SupplicantState.COMPLETED)
			card = CardStandIn.start(new File(tmp.getRoot(), "card.img"));
	}

	private ListView list() {
		return dialog.findViewById(R.id.ssidListView);
	}

	/** The list's rows: network name and status text. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		Adapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list());
			rows.add(((TextView) row.findViewById(R.id.ssidname)).getText() + " "
					+ ((TextView) row.findViewById(R.id.linkStatusText)).getText());
		}
		return rows;
	}

	private int row(String ssid) {
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(ssid + " "))
				return i;
		return -1;
	}

	private void waitForScan() {
		waitFor("the scan listed", 10000, () -> row(CARD) >= 0 && row(OTHER) >= 0);
	}

	/** Taps a row; the card's network needs a key, so the password form opens: types it, confirms. */
	private void join(String key) {
		enterKey(key);
		waitFor("the phone asked to join", 10000, () -> shadowOf(wifi).getLastEnabledNetwork() != null);
	}

	private void enterKey(String key) {
		int pos = row(CARD);
		list().performItemClick(list().getChildAt(pos), pos, pos);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CARD, String.valueOf(shadowOf(form).getTitle()));
		EditText edit = form.findViewById(R.id.ssid_key_for_Scan_edit);
		edit.setText("1234567");
		assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // a WPA key has 8 characters or more
		edit.setText(key);
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private WifiConfiguration saved(String ssid) {
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			if (c.SSID.equals("\"" + ssid + "\""))
				return c;
		return null;
	}

	/**
	 * Lists the scan, joins the card's network with its key (not an open network of the same name
	 * saved before); once the phone is on it the card opens.
	 */
	@Test
	public void joinsCardNetwork() throws IOException {
		WifiConfiguration open = new WifiConfiguration();
		open.SSID = "\"" + CARD + "\"";
		open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifi.addNetwork(open);
		openDialog(true);
		waitForScan();
		join("12345678");
		int joined = shadowOf(wifi).getLastEnabledNetwork().first;
		WifiConfiguration config = wifi.getConfiguredNetworks().stream().filter(c -> c.networkId == joined).findFirst().get();
		assertEquals("\"" + CARD + "\"", config.SSID);
		assertEquals("\"12345678\"", config.preSharedKey);
		assertEquals(CARD + " " + app.getString(R.string.wifiConnecting), rows().get(0));
		phoneJoins(SupplicantState.COMPLETED);
		waitForTop(MainMenu.class, 10000);
		assertFalse(dialog.isShowing());
		waitFor("the app connected to the card", 10000, () -> card.getParam(65)[1] == 1);
	}

	/** A wrong key: the phone drops the join, the dialog says so and stays for another try. */
	@Test
	public void failedJoinIsReported() throws IOException {
		openDialog(true);
		waitForScan();
		join("wrong-key");
		phoneJoins(SupplicantState.DISCONNECTED);
		waitFor("the failure toast", 10000, () -> app.getString(R.string.wifiConnectFail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		phoneJoins(SupplicantState.COMPLETED); // at last on the card's network: the dialog still takes it
		waitForTop(MainMenu.class, 10000);
	}

	/** A join the phone never ends is a failure after 30 s: the dialog says so, and Back closes it again. */
	@Test
	public void unendedJoinFails() {
		openDialog(true);
		waitForScan();
		join("12345678"); // the phone stays off any network
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor("the failure toast", 10000, () -> app.getString(R.string.wifiConnectFail).equals(ShadowToast.getTextOfLatestToast()));
		back();
		waitForTop(MainMenu.class, 10000);
	}

	private void back() {
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The phone refuses to save the network: the dialog says so and joins nothing. */
	@Test
	public void refusedSaveIsReported() {
		shadowOf(wifi).setAddNetworkFailure();
		openDialog(true);
		waitForScan();
		enterKey("12345678");
		waitFor("the failure toast", 10000, () -> app.getString(R.string.wifiConnectFail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(wifi).getLastEnabledNetwork());
		back();
		waitForTop(MainMenu.class, 10000);
	}

	/** Cancel while the phone joins, and the join then fails: the app goes on without a crash. */
	@Test
	public void cancelDuringJoin() throws IOException {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			openDialog(true);
			waitForScan();
			join("wrong-key");
			dialog.findViewById(R.id.autoWiFi_cancel).performClick();
			waitForTop(MainMenu.class, 10000);
			phoneJoins(SupplicantState.DISCONNECTED);
			waitFor("the failure toast", 10000, () -> app.getString(R.string.wifiConnectFail).equals(ShadowToast.getTextOfLatestToast()));
			runFor(200);
			assertEquals(new ArrayList<Throwable>(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** A network without a name still gets a row. */
	@Test
	public void namelessNetworkGetsARow() {
		ArrayList<AutoConnectWiFiDialog.SSIDInfo> list = new ArrayList<>();
		list.add(new AutoConnectWiFiDialog(app, true).new SSIDInfo(new ScanResult(), AutoConnectWiFiDialog.SSIDInfo.AP_IS_DISCONNECT));
		View row = new SSIDListViewAdapter(app, list).getView(0, null, new FrameLayout(app));
		assertEquals("", ((TextView) row.findViewById(R.id.ssidname)).getText().toString());
	}

	/** The toggle turns the phone's Wi-Fi off (the list empties) and on (the scan fills it). */
	@Test
	public void togglesPhoneWifi() {
		openDialog(true);
		waitForScan();
		ToggleButton toggle = dialog.findViewById(R.id.wifiToggleButton);
		TextView note = dialog.findViewById(R.id.textView_WifiOff);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(rows().isEmpty());
		assertEquals(View.VISIBLE, note.getVisibility());
		waitFor("the Wi-Fi off note", 10000, () -> app.getString(R.string.autoWifi_WifiDisable).equals(note.getText().toString()));
		toggle.performClick();
		waitFor("Wi-Fi on and the list filled", 10000, () -> wifi.isWifiEnabled() && note.getVisibility() == View.INVISIBLE);
		waitForScan();
		toggle.performClick(); // off again, which ends the dialog's scan (it would reach into later tests)
	}

	/** Long-press on a saved network: forget its password, or change it. */
	@Test
	public void forgetsOrChangesSavedPassword() {
		for (String ssid : new String[] { CARD, OTHER }) { // saved before; the phone shows a saved key as "*"
			WifiConfiguration c = new WifiConfiguration();
			c.SSID = "\"" + ssid + "\"";
			c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			c.preSharedKey = "*";
			wifi.addNetwork(c);
		}
		openDialog(true);
		waitForScan();
		AlertDialog menu = longPress(OTHER);
		Adapter items = shadowOf(menu).getAdapter();
		assertEquals(3, items.getCount());
		assertEquals(app.getString(R.string.ssid_ClrPassword), items.getItem(1));
		shadowOf(menu).clickOnItem(1);
		assertEquals(null, saved(OTHER));
		menu = longPress(CARD);
		assertEquals(app.getString(R.string.ssid_ModifyPasseord), shadowOf(menu).getAdapter().getItem(2));
		shadowOf(menu).clickOnItem(2);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.ssid_key_for_Scan_edit)).setText("new-key-1");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the new key saved", 10000, () -> "\"new-key-1\"".equals(saved(CARD).preSharedKey));
	}

	private AlertDialog longPress(String ssid) {
		int pos = row(ssid);
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(pos), pos, pos);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Cancel goes on to MainMenu without a card; MainMenu takes the card up once it is in reach. */
	@Test
	public void cancelGoesOnWithoutCard() throws IOException {
		openDialog(true);
		dialog.findViewById(R.id.autoWiFi_cancel).performClick();
		MainMenu menu = waitForTop(MainMenu.class, 10000);
		assertFalse(dialog.isShowing());
		assertEquals(menu.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast());
		phoneJoins(SupplicantState.COMPLETED);
		waitFor("the card taken up", 10000, () -> DxtWiFi.sdCard.getDeviceFound());
	}
}
