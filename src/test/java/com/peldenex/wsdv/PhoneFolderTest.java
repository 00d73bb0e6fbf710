/*
 * Drives the phone-side browser as a user would, checking what it shows and does. Sample files are
 * first copied into the WSDV folder under external storage. The test then goes MainMenu,
 * FolderMenu, LocalStorageBrowser, reading and clicking list rows by file name. Checks cover
 * titles, the intent handed to a video player, PhotoViewer pixels against the file, and which
 * files deletion removes. The tests share the phone folder field, and CardTest's screen stack,
 * waits and recorded intents.
 */
package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldenex.Samples;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Jobs 17 and 18: the phone's download folder <external storage>/WSDV in LocalStorageBrowser. */
public class PhoneFolderTest extends CardTest {
	/**
	 * Every copy, path and existence check in these tests is built from this one folder.
	 */
	private final File phone = new File(Environment.getExternalStorageDirectory(), "WSDV");

	/** Copies sample files into the phone folder (or a folder of it). */
	private void onPhone(String folder, String... names) throws IOException {
		// An empty folder name resolves to WSDV itself, and mkdirs also creates WSDV on first use.
		File to = new File(phone, folder);
		to.mkdirs();
		// Files.copy without options throws if the target already exists, so each name can be
		// copied only once per test.
		for (String name : names)
			Files.copy(Samples.file(name).toPath(), new File(to, name).toPath());
	}

	/** MainMenu → folder button → FolderMenu → phone button, as a user goes. */
	private LocalStorageBrowser openPhoneFolder() {
		MainMenu main = openMainMenu();
		// The click is only sent once the spinner is gone.
		waitFor("MainMenu ready", 10000, () -> main.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		main.findViewById(R.id.folder_imageButton).performClick();
		// localFileButton is the one that opens the phone folder, as opposed to the card.
		waitForTop(FolderMenu.class, 5000).findViewById(R.id.localFileButton).performClick();
		return waitForTop(LocalStorageBrowser.class, 5000);
	}

	/** The file names the list shows, row by row, once it has laid out rows. */
	private List<String> rows(LocalStorageBrowser screen, int count) {
		ListView list = (ListView) screen.findViewById(R.id.local_fileListView);
		// The child count must match exactly, so a count of 0 waits for an empty list.
		waitFor(count + " rows", 5000, () -> list.getChildCount() == count);
		return names(list);
	}

	private void clickRow(LocalStorageBrowser screen, String name, int count) {
		ListView list = (ListView) screen.findViewById(R.id.local_fileListView);
		int i = rows(screen, count).indexOf(name);
		// The row's index is passed as both position and id.
		list.performItemClick(list.getChildAt(i), i, i);
		pump();
	}

	/** Waits until the viewer shows the phone photo name, and checks it shows that file's pixels. */
	private void assertShows(PhotoViewer viewer, String name) throws IOException {
		View progress = viewer.findViewById(R.id.photo_progressBar);
		// The viewer's title is the file name, and a GONE progress bar marks the load as finished,
		// so both must hold before pixels are read.
		waitFor(name + " shown", 5000, () -> name.equals(viewer.getTitle().toString()) && progress.getVisibility() == View.GONE);
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		// The file is decoded independently with ImageIO to give the expected pixels.
		BufferedImage file = ImageIO.read(new File(phone, name));
		int w = file.getWidth(), h = file.getHeight();
		assertEquals(w, shown.getWidth());
		assertEquals(h, shown.getHeight());
		int[] pixels = new int[w * h];
		// Both sides use a stride of w, so the arrays line up row by row; a 4x3 image gives 12
		// ARGB ints in each.
		shown.getPixels(pixels, 0, w, 0, 0, w, h);
		assertArrayEquals(file.getRGB(0, 0, w, h, null, 0, w), pixels);
	}

	/** Job 17: both pages with a folder, a photo in the viewer and stepping on, a clip to a player. */
	@Test
	public void browsesViewsAndPlaysPhoneFiles() throws IOException {
		onPhone("", "IMG_0001.JPG", "IMG_0003.JPG", "CLIP0001.AVI");
		// This gives two photos and a clip at the top level, and one photo inside TRIP.
		onPhone("TRIP", "IMG_0002.JPG");
		LocalStorageBrowser browser = openPhoneFolder();
		String title = browser.getString(R.string.title_activity_local_storage) + " " + phone.getPath();
		assertEquals(title + " [" + browser.getString(R.string.browse_video) + "]", browser.getTitle().toString());
		// The video page shows the folder and the clip only; the order is not asserted.
		assertEquals(Set.of("TRIP", "CLIP0001.AVI"), Set.copyOf(rows(browser, 2)));

		clickRow(browser, "CLIP0001.AVI", 2);
		// The most recently recorded intent is the one this click started.
		Intent play = otherIntents.get(otherIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(phone, "CLIP0001.AVI")), play.getData());
		assertEquals("video/*", play.getType());

		browser.findViewById(R.id.button_photo).performClick();
		assertEquals(title + " [" + browser.getString(R.string.browse_photo) + "]", browser.getTitle().toString());
		List<String> photos = rows(browser, 3);
		assertEquals("TRIP", photos.get(0)); // folders first
		assertEquals(Set.of("IMG_0001.JPG", "IMG_0003.JPG"), Set.copyOf(photos.subList(1, 3)));
		clickRow(browser, "TRIP", 3);
		assertEquals(List.of("IMG_0002.JPG"), rows(browser, 1));
		assertTrue(browser.getTitle().toString().contains("/WSDV/TRIP"));
		// Back climbs one level rather than closing the browser, and the same three rows return in
		// the same order.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(photos, rows(browser, 3));

		clickRow(browser, photos.get(1), 3);
		PhotoViewer viewer = waitForTop(PhotoViewer.class, 5000);
		assertShows(viewer, photos.get(1));

		View image = viewer.findViewById(R.id.imageView1);
		tap(image, 0.25f); // onto the folder TRIP: nothing changes (issue 15)
		runFor(1000);
		assertEquals(viewer, top());
		assertShows(viewer, photos.get(1));
		// The right side steps to the next photo in list order.
		tap(image, 0.75f);
		assertShows(viewer, photos.get(2));
		viewer.onBackPressed(); // the browser is still in WSDV
		waitForTop(LocalStorageBrowser.class, 5000);
		// After the viewer closes, the browser still shows the photo page of WSDV.
		assertEquals(title + " [" + browser.getString(R.string.browse_photo) + "]", browser.getTitle().toString());
	}


	/** Job 18: ticks, cancel, delete of one photo, then select all and delete the rest. */
	@Test
	public void deletesCheckedPhoneFiles() throws IOException {
		onPhone("", "IMG_0001.JPG", "IMG_0003.JPG", "CLIP0001.AVI");
		LocalStorageBrowser browser = openPhoneFolder();
		browser.findViewById(R.id.button_photo).performClick();
		// The clip is present but hidden on the photo page, so only two rows show.
		rows(browser, 2);

		// The selection screen is a second LocalStorageBrowser on top of the first.
		LocalStorageBrowser select = selection(browser);
		ListView list = (ListView) select.findViewById(R.id.local_fileListView);
		List<String> names = rows(select, 2);
		CheckBox first = (CheckBox) list.getChildAt(0).findViewById(R.id.file_selected);
		first.performClick();
		assertTrue(first.isChecked());
		select.findViewById(R.id.cancel_select).performClick();
		assertFalse(first.isChecked());
		// Deleting with nothing ticked must leave the selection screen open.
		select.findViewById(R.id.delete_button).performClick(); // nothing ticked: nothing goes
		pump();
		assertEquals(select, top());

		first.performClick();
		select.findViewById(R.id.delete_button).performClick();
		// After a real delete, the selection screen closes and the browser's list shrinks to the
		// remaining photo.
		waitFor("the browser back", 5000, () -> top() == browser);
		assertFalse(new File(phone, names.get(0)).exists());
		assertEquals(List.of(names.get(1)), rows(browser, 1));

		select = selection(browser);
		rows(select, 1);
		// Select all is reached through the options panel, like the delete action.
		select.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_select_all, 0);
		select.findViewById(R.id.delete_button).performClick();
		waitFor("the browser back", 5000, () -> top() == browser);
		assertFalse(new File(phone, names.get(1)).exists());
		// The clip is never listed on the photo page, so it survives the deletions.
		assertTrue(new File(phone, "CLIP0001.AVI").exists());
		rows(browser, 0);
	}

	/** The delete action opens the selection screen over the browser. */
	private LocalStorageBrowser selection(LocalStorageBrowser browser) {
		// performPanelIdentifierAction returns whether the item was handled, so a missing delete
		// action fails here.
		assertTrue(browser.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_delete, 0));
		// The new screen is also a LocalStorageBrowser, so the wait is for the top screen to
		// change first; the 1 ms waitForTop then only fetches it.
		waitFor("the selection screen", 5000, () -> top() != browser);
		return waitForTop(LocalStorageBrowser.class, 1);
	}
}
