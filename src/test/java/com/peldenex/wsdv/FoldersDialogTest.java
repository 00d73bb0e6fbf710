package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The phone folders under <external storage>/WSDV in FoldersDialog: pick, rename, delete. */
public class FoldersDialogTest extends CardTest {
	private final File wsdv = new File(Environment.getExternalStorageDirectory(), "WSDV");
	private ListView list;

	/**
	 * A long press opens the menu and picks nothing; a rename the file system refuses changes
	 * nothing; deleting the folder in use moves the card's folder back to WSDV.
	 */
	@Test
	public void editsFolders() {
		new File(wsdv, "A").mkdirs();
		new File(wsdv, "B").mkdirs();
		FoldersDialog dialog = new FoldersDialog(openMainMenu(), "Folders");
		dialog.show();
		list = dialog.findViewById(R.id.fileListView);
		waitFor("the folder rows", 5000, () -> list.getChildCount() == 3);
		list.performItemClick(row("A"), names(list).indexOf("A"), 0);
		assertEquals("WSDV/A", localPath());

		longPress("B");
		assertEquals("WSDV/A", localPath());

		longPress("A");
		menu(R.id.action_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.rename_folder_edit)).setText("x/y"); // WSDV/x does not exist
		confirm(rename);
		assertTrue(new File(wsdv, "A").isDirectory());
		assertEquals("WSDV/A", localPath());

		longPress("A");
		menu(R.id.action_delete);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("WSDV", localPath());
		assertEquals("WSDV", ReflectionHelpers.getField(ReflectionHelpers.getField(DxtWiFi.sdCard, "manager"), "folder"));
	}

	private String localPath() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("localPath", "WSDV");
	}

	private View row(String name) {
		return list.getChildAt(names(list).indexOf(name));
	}

	/** A finger held on the row past the long-press time, then lifted. */
	private void longPress(String name) {
		View row = row(name);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < 10; i++) // the long-press check is posted once the tap check has run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // posted, behind the next frame
	}

	/** Picks an item of the folder menu the long press opened. */
	private void menu(int item) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}
}
