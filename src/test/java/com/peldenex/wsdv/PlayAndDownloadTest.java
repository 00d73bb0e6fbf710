package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldenex.Samples;
import com.peldenex.wifi.api.MjpegInfo;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Jobs 14-16 (issue 10): playing a card clip, and downloading card files to the phone. */
public class PlayAndDownloadTest extends CardTest {
	private final File phone = new File(Environment.getExternalStorageDirectory(), "WSDV");

	/** A RAW file (Fuji layout) whose embedded JPEG is the card's IMG_0002.JPG. */
	@Override
	protected void addFiles(File folder) throws IOException {
		byte[] jpeg = Samples.bytes("IMG_0002.JPG");
		ByteBuffer raw = ByteBuffer.allocate(0x94 + jpeg.length);
		raw.put("FUJIFILMCCD-RAW ".getBytes()).putInt(84, 0x94).putInt(88, jpeg.length);
		raw.position(0x94);
		raw.put(jpeg);
		Files.write(new File(folder, "DCIM/100MEDIA/DSCF0001.RAF").toPath(), raw.array());
	}

	/** Job 14: a video row plays the clip in MjpegPlayer; a drag on the seek bar shows the frame there. */
	@Test
	public void playsClipAndSeeks() {
		MjpegPlayer player = playClip();
		Surface screen = surface((MjpegView) player.findViewById(R.id.preViewSurfaceView1));
		SeekBar seekBar = player.findViewById(R.id.seekBar1);
		assertEquals(9, seekBar.getMax());
		waitFor("frame 0 on the player", 10000, () -> shown(screen, 0));
		assertEquals(320, screen.lastDrawn.getWidth());
		assertEquals(240, screen.lastDrawn.getHeight());
		// every fourth frame is shown, and the seek bar follows
		waitFor("frame 8 and the seek bar there", 10000, () -> shown(screen, 8) && seekBar.getProgress() == 8);

		drag(seekBar, 5);
		assertEquals(5, seekBar.getProgress());
		waitFor("frame 5 after the seek", 10000, () -> shown(screen, 5));
		waitFor("frame 9 next", 10000, () -> shown(screen, 9) && seekBar.getProgress() == 9);
	}

	/** Job 15: the player's download action saves the clip in the phone folder; Confirm closes the player. */
	@Test
	public void downloadsTheClipBeingPlayed() throws IOException {
		ShadowStatFs.registerStats("/mnt/sdcard", 1000, 1000, 1000);
		MjpegPlayer player = playClip();
		Surface screen = surface((MjpegView) player.findViewById(R.id.preViewSurfaceView1));
		waitFor("a frame on the player", 10000, () -> screen.lastDrawn != null);
		shadowOf(player).clickMenuItem(R.id.action_download);
		Dialog dialog = waitForDownload(R.string.download_complete);
		assertArrayEquals(Samples.bytes("CLIP0001.AVI"), Files.readAllBytes(new File(phone, "CLIP0001.AVI").toPath()));
		dialog.findViewById(R.id.buttonDismiss).performClick();
		waitForTop(SDBrowser.class, 10000);
	}

	/**
	 * Job 16: the Downloader saves the ticked files (select all, one unticked); a RAW file is saved
	 * as its JPEG, and a name already on the phone gets a new one.
	 */
	@Test
	public void downloadsSelectedFiles() throws IOException {
		ShadowStatFs.registerStats("/mnt/sdcard", 1000, 1000, 1000);
		phone.mkdirs();
		Files.write(new File(phone, "IMG_0001.JPG").toPath(), new byte[] { 1, 2, 3 });
		Downloader downloader = openDownloader();
		shadowOf(downloader).clickMenuItem(R.id.action_select_all);
		checkBox(downloader, "IMG_0003.JPG").performClick();
		downloader.findViewById(R.id.button_download).performClick();
		Dialog dialog = waitForDownload(R.string.download_complete);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(phone, "IMG_0001.JPG").toPath()));
		assertArrayEquals(Samples.bytes("IMG_0001.JPG"), Files.readAllBytes(new File(phone, "IMG_0001_1.JPG").toPath()));
		assertArrayEquals(Samples.bytes("IMG_0002.JPG"), Files.readAllBytes(new File(phone, "IMG_0002.JPG").toPath()));
		assertArrayEquals(Samples.bytes("IMG_0002.JPG"), Files.readAllBytes(new File(phone, "DSCF0001.jpg").toPath()));
		assertEquals(4, phone.list().length);
		dialog.findViewById(R.id.buttonDismiss).performClick();
		waitForTop(SDBrowser.class, 10000);
	}

	/** Job 16: a phone with less room than the files gets phone_full, and nothing is saved. */
	@Test
	public void phoneWithoutRoomSaysSo() {
		ShadowStatFs.registerStats("/mnt/sdcard", 1000, 3, 3); // 12 KiB, IMG_0003.JPG has 16 KiB
		Downloader downloader = openDownloader();
		checkBox(downloader, "IMG_0003.JPG").performClick();
		downloader.findViewById(R.id.button_download).performClick();
		waitForDownload(R.string.phone_full);
		assertFalse(new File(phone, "IMG_0003.JPG").exists());
	}

	/** MainMenu, folder button, card button: SDBrowser; then the tab, and into DCIM/100MEDIA. */
	private SDBrowser openCardFolder(int tab, String file) {
		MainMenu menu = openMainMenu();
		View busy = menu.findViewById(R.id.progressBar1);
		waitFor("MainMenu to take clicks", 10000, () -> busy.getVisibility() != View.VISIBLE);
		menu.findViewById(R.id.folder_imageButton).performClick();
		FolderMenu folders = waitForTop(FolderMenu.class, 10000);
		View loading = folders.findViewById(R.id.progressBar2);
		waitFor("the card's file system", 10000, () -> loading.getVisibility() != View.VISIBLE);
		folders.findViewById(R.id.wcvrFileButton).performClick();
		SDBrowser browser = waitForTop(SDBrowser.class, 10000);
		ListView list = browser.findViewById(R.id.fileListView);
		waitFor("DCIM listed", 10000, () -> row(list, "100MEDIA") != null && !ShadowDialog.getLatestDialog().isShowing());
		browser.findViewById(tab).performClick();
		list.performItemClick(row(list, "100MEDIA"), position(list, "100MEDIA"), 0);
		waitFor(file + " listed", 10000, () -> row(list, file) != null);
		return browser;
	}

	/** The clip's row, once its thumbnail and length show. */
	private MjpegPlayer playClip() {
		SDBrowser browser = openCardFolder(R.id.button_video, "CLIP0001.AVI");
		ListView list = browser.findViewById(R.id.fileListView);
		waitFor("the clip's length", 10000, () -> row(list, "CLIP0001.AVI") != null
				&& ((TextView) row(list, "CLIP0001.AVI").findViewById(R.id.filetime)).getText().length() > 0);
		list.performItemClick(row(list, "CLIP0001.AVI"), position(list, "CLIP0001.AVI"), 0);
		return waitForTop(MjpegPlayer.class, 10000);
	}

	/** The photos' select action. */
	private Downloader openDownloader() {
		SDBrowser browser = openCardFolder(R.id.button_photo, "IMG_0001.JPG");
		shadowOf(browser).clickMenuItem(R.id.action_select);
		Downloader downloader = waitForTop(Downloader.class, 10000);
		ListView list = downloader.findViewById(R.id.fileListView1);
		waitFor("the Downloader's rows", 10000, () -> list.getChildCount() == 4);
		return downloader;
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((FsDirectoryEntry) list.getItemAtPosition(i)).getName().equals(name))
				return i;
		return -1;
	}

	/** The row on screen that shows this name. */
	private static View row(ListView list, String name) {
		View row = list.getChildAt(position(list, name) - list.getFirstVisiblePosition());
		return row != null && ((TextView) row.findViewById(R.id.filename)).getText().toString().equals(name) ? row : null;
	}

	private static CheckBox checkBox(Downloader downloader, String name) {
		return row(downloader.findViewById(R.id.fileListView1), name).findViewById(R.id.file_selected);
	}

	/** The LoadingDialog once it shows the given text. */
	private Dialog waitForDownload(int text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView status = dialog.findViewById(R.id.textLoadingFile);
		waitFor(app.getString(text), 10000, () -> status.getText().toString().equals(app.getString(text)));
		return dialog;
	}

	/** Whether the frame at this index (as MjpegPlayer queues it) is the one drawn last. */
	private static boolean shown(Surface screen, int index) {
		MjpegInfo frame = MjpegPlayer.mjpegInfo;
		return frame != null && frame.getIdx() == index && screen.lastDrawn == frame.getBmp();
	}

	/** A finger put down on the seek bar at this progress and lifted. */
	private static void drag(SeekBar bar, int progress) {
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}
}
