package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.function.Predicate;

import com.peldenex.wifi.protocol.ElemIdInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-11: the Settings screen, opened from MainMenu's setup button, against the card stand-in. */
public class SettingsTest extends CardTest {
	private ListView list;

	/** A 40 MiB file, so that the card's free space differs from its capacity. */
	@Override
	protected void addFiles(File folder) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(new File(folder, "DCIM/BIG.BIN"), "rw")) {
			f.setLength(40 << 20);
		}
	}

	/** Opens Settings as a user does, and waits until it has read the card's file system. */
	private Settings openSettings() {
		MainMenu menu = openMainMenu();
		View setup = menu.findViewById(R.id.setup_imageButton);
		View busy = menu.findViewById(R.id.progressBar1);
		waitFor("MainMenu to take clicks", 10000, () -> setup.isEnabled() && busy.getVisibility() != View.VISIBLE);
		setup.performClick();
		Settings settings = waitForTop(Settings.class, 10000);
		list = settings.findViewById(R.id.setting_list);
		waitFor("the card's file system", 20000, () -> Settings.devReady);
		return settings;
	}

	/** The list's row at position, scrolled into view. */
	private View row(int position) {
		list.setSelection(position);
		waitFor("row " + position, 10000, () -> !list.isLayoutRequested()
				&& position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void clickRow(int position) {
		list.performItemClick(row(position), position, position);
	}

	/** Waits until a dialog of type that the test has not seen yet is showing. */
	private <T extends Dialog> T waitForDialog(Class<T> type, Predicate<Dialog> isNew) {
		waitFor(type.getSimpleName(), 10000, () -> type.isInstance(ShadowDialog.getLatestDialog())
				&& ShadowDialog.getLatestDialog().isShowing() && isNew.test(ShadowDialog.getLatestDialog()));
		return type.cast(ShadowDialog.getLatestDialog());
	}

	private <T extends Dialog> T waitForDialog(Class<T> type) {
		return waitForDialog(type, d -> true);
	}

	/** A finger's tap on the middle of the view. */
	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Job 7: each choice and switch sets the camera's parameter, and the list shows it read back. */
	@Test
	public void rowsSetTheCameraParameters() {
		Settings settings = openSettings();
		View busy = settings.findViewById(R.id.progressBar1);
		// the rows' parameters, in Settings' order
		int[] ids = { 112, 117, 113, 115, 98, 103, 120, 144, 145, 146, 147, 148, 149 };
		for (int position = 0; position < ids.length; position++) {
			int id = ids[position];
			View row = row(position);
			Spinner spinner = row.findViewById(R.id.spinner1);
			boolean choice = spinner.getVisibility() == View.VISIBLE;
			int last = spinner.getCount() - 1;
			if (choice)
				spinner.setSelection(last);
			else
				tap(row.findViewById(R.id.settingItemSwitch));
			int expected = !choice ? 1 : id == 112 ? last + 1 : last; // video resolution counts from 1
			waitFor("parameter " + id + " set", 10000,
					() -> card.getParam(id)[1] == expected && busy.getVisibility() != View.VISIBLE);
			View shown = row(position);
			if (choice)
				assertEquals("row " + position, last, ((Spinner) shown.findViewById(R.id.spinner1)).getSelectedItemPosition());
			else
				assertTrue("row " + position, ((Switch) shown.findViewById(R.id.settingItemSwitch)).isChecked());
		}
	}

	/**
	 * Job 7, a camera without sequence shots: its row is left out and the later rows keep their own
	 * parameters; also once the camera reports sequence shots again and the row is back.
	 */
	@Test
	public void rowsBelowAHiddenSequenceRowKeepTheirParameters() {
		card.setParam(145, 0, 2);
		openSettings();
		assertEquals(17, list.getCount());
		Spinner iso = row(11).findViewById(R.id.spinner1);
		iso.setSelection(2);
		waitFor("ISO set", 10000, () -> card.getParam(149)[1] == 2);
		assertEquals(0, card.getParam(148)[1]);
		clickRow(13);
		waitForDialog(FormatDialog.class).findViewById(R.id.button_cancel).performClick();
		for (ElemIdInfo e : DxtWiFi.sdCard.getWcvrParameterInfo()) // as the camera reports it now
			if (e.getId() == 145)
				e.setLoValue(0);
		((Spinner) row(11).findViewById(R.id.spinner1)).setSelection(1); // ISO again: the list is read anew
		waitFor("ISO set and the sequence row back", 10000, () -> card.getParam(149)[1] == 1 && list.getCount() == 18);
		((Spinner) row(12).findViewById(R.id.spinner1)).setSelection(0);
		waitFor("ISO set below the sequence row", 10000, () -> card.getParam(149)[1] == 0);
	}

	/** Job 8: the time dialog shows the camera's clock and sets it by hand and from the phone's clock. */
	@Test
	public void setsTheCameraClock() {
		openSettings();
		clickRow(13);
		SettingTimeDialog byHand = waitForDialog(SettingTimeDialog.class);
		int[] yearMonth = card.getParam(82);
		assertEquals(2000 + yearMonth[0], ((NumberPicker) byHand.findViewById(R.id.yearPicker)).getValue());
		assertEquals(yearMonth[1], ((NumberPicker) byHand.findViewById(R.id.monthPicker)).getValue());
		assertEquals(card.getParam(84)[1], ((NumberPicker) byHand.findViewById(R.id.minPicker)).getValue());
		int[] pickers = { R.id.yearPicker, R.id.monthPicker, R.id.dayPicker, R.id.hourPicker, R.id.minPicker, R.id.secPicker };
		int[] values = { 2031, 2, 28, 13, 45, 50 };
		for (int i = 0; i < pickers.length; i++)
			((NumberPicker) byHand.findViewById(pickers[i])).setValue(values[i]);
		byHand.findViewById(R.id.time_setup_confirm).performClick();
		waitFor("the time dialog to close", 10000, () -> !byHand.isShowing());
		assertArrayEquals(new int[] { 31, 2 }, card.getParam(82));
		assertArrayEquals(new int[] { 28, 0 }, card.getParam(83));
		assertArrayEquals(new int[] { 13, 45 }, card.getParam(84));
		assertArrayEquals(new int[] { 50, 0 }, card.getParam(85));

		clickRow(13);
		SettingTimeDialog auto = waitForDialog(SettingTimeDialog.class, d -> d != byHand);
		assertEquals(2031, ((NumberPicker) auto.findViewById(R.id.yearPicker)).getValue()); // read back
		LocalDateTime before = LocalDateTime.now().withNano(0);
		auto.findViewById(R.id.time_setup_auto).performClick();
		waitFor("the time dialog to close", 10000, () -> !auto.isShowing());
		LocalDateTime after = LocalDateTime.now();
		LocalDateTime set = LocalDateTime.of(2000 + card.getParam(82)[0], card.getParam(82)[1], card.getParam(83)[0],
				card.getParam(84)[0], card.getParam(84)[1], card.getParam(85)[0]);
		assertFalse(set + " not between " + before + " and " + after, set.isBefore(before) || set.isAfter(after));
	}

	/** Job 9: formatting empties the card. */
	@Test
	public void formatsTheCard() throws IOException {
		openSettings();
		assertNotNull(imageRoot().getEntry("DCIM"));
		clickRow(14);
		waitForDialog(FormatDialog.class).findViewById(R.id.button_confirm).performClick();
		FormatDoneDialog done = waitForDialog(FormatDoneDialog.class);
		done.findViewById(R.id.buttonDismiss).performClick();
		assertFalse(done.isShowing());
		waitFor("the card read again", 10000, () -> Settings.devReady);
		assertNull(imageRoot().getEntry("DCIM"));
	}

	/** Job 10: the Wi-Fi dialog shows the card's network and changes it. */
	@Test
	public void changesTheCardsWifi() {
		Dialog dialog = openWifiSettings();
		assertEquals("CARD-STANDIN", text(dialog, R.id.ap_ssid_name));
		assertEquals("12345678", text(dialog, R.id.ap_ssid_key));
		assertEquals("0", text(dialog, R.id.edit_ip_3));
		assertEquals("6", ((Spinner) dialog.findViewById(R.id.channel_spinner)).getSelectedItem());
		((EditText) dialog.findViewById(R.id.ap_ssid_name)).setText("NEWCARD");
		((EditText) dialog.findViewById(R.id.ap_ssid_key)).setText("secret-key");
		((EditText) dialog.findViewById(R.id.edit_ip_3)).setText("5");
		((Spinner) dialog.findViewById(R.id.channel_spinner)).setSelection(10);
		dialog.findViewById(R.id.setting_confirm).performClick();
		AlertDialog sent = waitForDialog(AlertDialog.class);
		assertEquals(app.getString(R.string.upadte_wifi_info), shadowOf(sent).getTitle());
		byte[] info = card.getWifiInfo();
		assertEquals("NEWCARD", new String(info, 64, info[2]));
		assertEquals("secret-key", new String(info, 96, info[6]));
		assertArrayEquals(new byte[] { 127, 0, 5, 1 }, Arrays.copyOfRange(info, 10, 14));
		assertEquals(11, info[16]);
		sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
		assertFalse(dialog.isShowing());
	}

	/** Job 10: an empty SSID or a short key is refused with an alert and nothing is sent. */
	@Test
	public void refusesAWrongSsidOrKey() {
		Dialog dialog = openWifiSettings();
		byte[] before = card.getWifiInfo();
		((EditText) dialog.findViewById(R.id.ap_ssid_name)).setText("");
		dialog.findViewById(R.id.setting_confirm).performClick();
		assertEquals(app.getString(R.string.invalid_SSID), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) dialog.findViewById(R.id.ap_ssid_name)).setText("NEWCARD");
		((EditText) dialog.findViewById(R.id.ap_ssid_key)).setText("short");
		dialog.findViewById(R.id.setting_confirm).performClick();
		assertEquals(app.getString(R.string.invalid_ap_kry), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		runFor(500); // time enough for a card answer
		assertArrayEquals(before, card.getWifiInfo());
		assertTrue(dialog.isShowing());
	}

	/** Job 10: the card does not answer a change and the user cancels: the change is no longer resent. */
	@Test
	public void cancelledChangeIsNotResent() {
		Dialog dialog = openWifiSettings();
		card.stop();
		((EditText) dialog.findViewById(R.id.ap_ssid_name)).setText("NEWCARD");
		dialog.findViewById(R.id.setting_confirm).performClick();
		dialog.findViewById(R.id.setting_cancel).performClick();
		runFor(9000); // past the 8 s wait for an answer
		assertNotEquals(app.getString(R.string.updateInfo_Timeout), ShadowToast.getTextOfLatestToast());
	}

	private Dialog openWifiSettings() {
		openSettings();
		clickRow(15);
		SDInfoSettingDialog dialog = waitForDialog(SDInfoSettingDialog.class);
		waitFor("the card's Wi-Fi settings", 10000, () -> !text(dialog, R.id.ap_ssid_name).isEmpty());
		return dialog;
	}

	/** Job 11: the capacity row shows the card's size and free space, About its firmware. */
	@Test
	public void showsCapacityFreeSpaceAndFirmware() {
		openSettings();
		clickRow(16);
		AboutDialog capacity = waitForDialog(AboutDialog.class);
		// 64 MiB card, about 22 MiB free
		assertEquals(app.getString(R.string.total_capacity) + " 0.06GB\n" + app.getString(R.string.remian_capacity) + " 0.02GB",
				text(capacity, R.id.about_message));
		capacity.findViewById(R.id.buttonDismiss).performClick();
		clickRow(17);
		AboutDialog about = waitForDialog(AboutDialog.class, d -> d != capacity);
		assertEquals(app.getString(R.string.app_name) + " 1.0\nVer 4.0.0STANDIN", text(about, R.id.about_message));
	}
}
