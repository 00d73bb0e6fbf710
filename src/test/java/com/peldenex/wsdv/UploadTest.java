/*
 * Uploads phone files through the screens a user walks: MainMenu, then FolderMenu, then SDBrowser,
 * then the LocalStorageBrowser picker. It then compares the card's files byte for byte. The test's
 * contents come from seeded Random arrays, so each run gets the same three distinct contents. A
 * file already on the card shares a name with one picked on the phone, so the test also covers a
 * name clash.
 */
package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

public class UploadTest extends CardTest {
	/**
	 * Seeds 1, 2 and 3 with lengths 20000, 300000 and 5000 give three different contents.
	 */
	private final byte[] onCard = bytes(1, 20000), trip = bytes(2, 300000), dive = bytes(3, 5000);

	@Override
	protected void addFiles(File folder) throws IOException {
		// The card starts with TRIP.MP4 holding onCard, which the phone's TRIP.MP4 will clash
		// with.
		Files.write(new File(folder, "DCIM/100MEDIA/TRIP.MP4").toPath(), onCard);
	}

	/**
	 * Job 9: in SDBrowser, "Copy to card" lets the user pick phone files, which are then uploaded
	 * into the folder shown (DCIM/100MEDIA). A name already there gets _1. Confirm closes the dialog.
	 */
	@Test
	public void copiesPickedPhoneFilesIntoTheCardFolder() throws IOException {
		File phone = new File(Environment.getExternalStorageDirectory(), "WSDV");
		phone.mkdirs();
		Files.write(new File(phone, "TRIP.MP4").toPath(), trip);
		Files.write(new File(phone, "DIVE.MP4").toPath(), dive);

		MainMenu main = openMainMenu();
		// The folder button is tapped only after MainMenu's progress bar has gone.
		waitFor("MainMenu ready", 10000, () -> main.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		main.findViewById(R.id.folder_imageButton).performClick();
		FolderMenu folders = waitForTop(FolderMenu.class, 10000);
		waitFor("card ready", 20000, () -> folders.findViewById(R.id.progressBar2).getVisibility() != View.VISIBLE);
		folders.findViewById(R.id.wcvrFileButton).performClick();
		SDBrowser browser = waitForTop(SDBrowser.class, 10000);
		// DCIM counts as loaded once no dialog shown so far is still showing.
		waitFor("DCIM loaded", 20000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		ListView list = (ListView) browser.findViewById(R.id.fileListView);
		waitFor("DCIM listed", 10000, () -> names(list).contains("100MEDIA"));
		View folder = list.getChildAt(names(list).indexOf("100MEDIA"));
		list.performItemClick(folder, list.getPositionForView(folder), 0);
		waitFor("100MEDIA listed", 10000, () -> names(list).contains("TRIP.MP4"));

		// Runs the options-menu item action_copy as a user's pick; the result is true only if the
		// item was handled.
		assertTrue(browser.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_copy, 0));
		LocalStorageBrowser picker = waitForTop(LocalStorageBrowser.class, 10000);
		ListView files = (ListView) picker.findViewById(R.id.local_fileListView);
		waitFor("phone files listed", 10000, () -> names(files).containsAll(List.of("TRIP.MP4", "DIVE.MP4")));
		for (String name : List.of("TRIP.MP4", "DIVE.MP4"))
			files.getChildAt(names(files).indexOf(name)).findViewById(R.id.file_selected).performClick();
		assertTrue(picker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_copy, 0));
		// what the system does as the picker finishes
		shadowOf(browser).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		String complete = browser.getString(R.string.upload_complete);
		// Waits up to 60 s, longer than the other waits, because about 305000 bytes go to the
		// card.
		waitFor("upload complete", 60000, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UploadingDialog
				&& complete.equals(((TextView) d.findViewById(R.id.textLoadingFile)).getText().toString())));
		// The clashing upload must appear as TRIP_1.MP4 next to the old TRIP.MP4.
		waitFor("list refreshed", 10000, () -> names(list).containsAll(List.of("TRIP.MP4", "TRIP_1.MP4", "DIVE.MP4")));

		// The file already on the card must keep its bytes.
		assertArrayEquals(onCard, readCardFile("DCIM/100MEDIA/TRIP.MP4"));
		assertArrayEquals(trip, readCardFile("DCIM/100MEDIA/TRIP_1.MP4"));
		assertArrayEquals(dive, readCardFile("DCIM/100MEDIA/DIVE.MP4"));

		// Confirm closes the dialog, back to the card folder
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UploadingDialog).findFirst().get();
		dialog.findViewById(R.id.buttonDismiss).performClick();
		assertFalse(dialog.isShowing());
	}

	private static byte[] bytes(long seed, int length) {
		byte[] b = new byte[length];
		// The same seed always yields the same bytes.
		new Random(seed).nextBytes(b);
		return b;
	}
}
