package com.peldenex.wsdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenex.Samples;

import de.waldheinz.fs.FsDirectory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class SDBrowserTest extends CardTest {
	private static final String[] PHOTOS = { "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG" };
	private SDBrowser browser;
	private ListView list;
	@Rule
	public TestName test = new TestName();

	/** DCIM/STEP: a subfolder and two photos; for cardWithoutFolders no folder at all. */
	@Override
	protected void addFiles(File folder) throws IOException {
		if (test.getMethodName().equals("cardWithoutFolders")) {
			try (Stream<Path> files = Files.walk(new File(folder, "DCIM").toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			return;
		}
		File step = new File(folder, "DCIM/STEP");
		new File(step, "SUB").mkdirs();
		for (String name : new String[] { "IMG_0001.JPG", "IMG_0002.JPG" })
			Files.copy(Samples.file(name).toPath(), new File(step, name).toPath());
	}

	/** Job 12: folders and Back to the parent, the video and photo pages, an AVI's first frame and length, photo thumbnails. */
	@Test
	public void browsesFoldersPagesAndClips() throws IOException {
		showDcim(openBrowser());
		tap("100MEDIA");
		waitForList("/DCIM /100MEDIA [Video]", "CLIP0001.AVI");
		waitFor("the clip's length", 10000, () -> "00:02".equals(text(row("CLIP0001.AVI"), R.id.filetime)));
		byte[] clip = Samples.bytes("CLIP0001.AVI");
		byte[] frame = Arrays.copyOfRange(clip, indexOf(clip, new byte[] { (byte) 0xFF, (byte) 0xD8 }), clip.length);
		Bitmap thumb = bitmap((ImageView) row("CLIP0001.AVI").findViewById(R.id.thumb));
		assertTrue("the clip's first frame as thumbnail", same(BitmapFactory.decodeByteArray(frame, 0, frame.length), thumb));

		browser.findViewById(R.id.button_photo).performClick();
		waitForList("/DCIM /100MEDIA [Photo]", PHOTOS);
		int thumbWidth = browser.getResources().getInteger(R.integer.thumb_width);
		waitFor("a photo's thumbnail", 10000, () -> {
			Bitmap photoThumb = bitmap((ImageView) row("IMG_0002.JPG").findViewById(R.id.thumb));
			return photoThumb != null && photoThumb.getWidth() == thumbWidth;
		});
		back();
		waitForList("/DCIM [Photo]", "100MEDIA", "STEP");
		back();
		waitForTop(FolderMenu.class, 5000);
	}

	/**
	 * Job 13 (issues 7, 15): a photo row opens PhotoViewer with that photo; taps on its right and
	 * left half step on and back, and a step back onto the folder listed first changes nothing.
	 */
	@Test
	public void viewsPhotoAndSteps() {
		showDcim(openBrowser());
		tap("STEP");
		waitForList("/DCIM /STEP [Video]", "SUB");
		browser.findViewById(R.id.button_photo).performClick();
		waitForList("/DCIM /STEP [Photo]", "SUB", "IMG_0001.JPG", "IMG_0002.JPG");
		List<String> photos = names(list);
		assertEquals("SUB", photos.get(0));
		tap(photos.get(1));
		PhotoViewer viewer = waitForTop(PhotoViewer.class, 5000);
		ImageView image = viewer.findViewById(R.id.imageView1);
		waitForPhoto(image, photos.get(1));
		tap(image, 0.25f);
		runFor(1000);
		assertEquals(viewer, top());
		waitForPhoto(image, photos.get(1));
		tap(image, 0.75f);
		waitForPhoto(image, photos.get(2));
		tap(image, 0.25f);
		waitForPhoto(image, photos.get(1));
	}

	/**
	 * Job 20 (issue 11): a file another client put on the card brings the new-data notice, is listed
	 * at once by a scan of the folder shown, and once the folder is shown again.
	 */
	@Test
	public void newFileOfAnotherClientIsShown() throws IOException {
		openPhotos(openBrowser(), PHOTOS);
		int shown = ShadowToast.shownToastCount();
		writeCardFile("DCIM/100MEDIA/IMG_0004.JPG", Samples.bytes("IMG_0002.JPG"));
		card.notifyNewData(new byte[] { (byte) 192, (byte) 168, 1, 23 });
		waitFor("the new-data notice", 10000, () -> ShadowToast.shownToastCount() > shown);
		assertEquals(browser.getString(R.string.newData_In), ShadowToast.getTextOfLatestToast());
		FsDirectory dcim = DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory();
		DxtWiFi.sdCard.onScanNewFile(dcim.getEntry("100MEDIA").getDirectory()); // a scan of the folder shown
		waitForList("/DCIM /100MEDIA [Photo]", "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG", "IMG_0004.JPG");
		back();
		waitForList("/DCIM [Photo]", "100MEDIA", "STEP");
		tap("100MEDIA");
		waitForList("/DCIM /100MEDIA [Photo]", "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG", "IMG_0004.JPG");
	}

	/** Job 20 (issue 11): the card's new-data message for the app's own write brings no notice. */
	@Test
	public void ownWriteBringsNoNotice() throws IOException {
		openPhotos(openBrowser(), PHOTOS);
		int shown = ShadowToast.shownToastCount();
		card.notifyNewData(new byte[] { 127, 0, 0, 1 }); // the phone's address, as Splash gave it
		runFor(1500); // another client's notice comes within some 0.2 s
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	/** Job 12: the scan as the browser opens reports the folder of pictures below DCIM, not "none". */
	@Test
	public void openingScanFindsThePictureFolderBelowDcim() throws IOException {
		List<Object> scans = new ArrayList<>();
		openMainMenu();
		DxtWiFi.sdCard.addFileHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DxtWiFi.FILE_MSG_FILE_SCAN || msg.what == DxtWiFi.FILE_MSG_FILE_SCAN_DONE)
					scans.add(msg.obj);
			}
		});
		tapUntil(top().findViewById(R.id.folder_imageButton), FolderMenu.class);
		showDcim(tapUntil(top().findViewById(R.id.wcvrFileButton), SDBrowser.class));
		waitFor("the scan", 10000, () -> !scans.isEmpty());
		assertTrue("DCIM/100MEDIA", scans.get(0) instanceof FsDirectory
				&& ((FsDirectory) scans.get(0)).getEntry("CLIP0001.AVI") != null);
	}

	/** The card's file system read again (e.g. asked for twice) while a folder below DCIM is shown. */
	@Test
	public void rootReadAgainKeepsTheFolder() {
		showDcim(openBrowser());
		tap("STEP");
		waitForList("/DCIM /STEP [Video]", "SUB");
		DxtWiFi.sdCard.onRootDirectoryReady(DxtWiFi.sdCard.getRootDirectory());
		runFor(1000);
		tap("SUB");
		waitForList("/DCIM /STEP /SUB [Video]");
		back();
		waitForList("/DCIM /STEP [Video]", "SUB");
	}

	/** A card with no folder, then its file system read again: the browser shows nothing and stays. */
	@Test
	public void cardWithoutFolders() {
		browser = openBrowser();
		DxtWiFi.sdCard.onRootDirectoryReady(DxtWiFi.sdCard.getRootDirectory());
		runFor(500);
		assertEquals(browser.getString(R.string.browse_caption) + " [" + browser.getString(R.string.browse_video) + "]",
				browser.getTitle().toString());
	}

	/** MainMenu's folder button, then the card button of FolderMenu. */
	private SDBrowser openBrowser() {
		openMainMenu();
		tapUntil(top().findViewById(R.id.folder_imageButton), FolderMenu.class);
		return tapUntil(top().findViewById(R.id.wcvrFileButton), SDBrowser.class);
	}

	/** Waits until the browser opened lists DCIM. */
	private void showDcim(SDBrowser opened) {
		browser = opened;
		list = browser.findViewById(R.id.fileListView);
		waitForList("/DCIM [Video]", "100MEDIA", "STEP");
	}

	/** In the browser opened, the photo page of DCIM/100MEDIA. */
	private void openPhotos(SDBrowser opened, String... photos) {
		showDcim(opened);
		tap("100MEDIA");
		waitForList("/DCIM /100MEDIA [Video]", "CLIP0001.AVI");
		browser.findViewById(R.id.button_photo).performClick();
		waitForList("/DCIM /100MEDIA [Photo]", photos);
	}

	/** Taps the button, again while it is enabled and its screen on top, as a user does when nothing happens. */
	private <T> T tapUntil(View button, Class<T> screen) {
		waitFor(screen.getSimpleName() + " on top", 10000, () -> {
			if (top() == button.getContext() && button.isEnabled())
				button.performClick();
			return screen.isInstance(top());
		});
		return screen.cast(top());
	}

	/** Waits until loading is over, the title shows the path and page, and the rows are the given files in any order. */
	private void waitForList(String title, String... files) {
		List<String> want = new ArrayList<>(Arrays.asList(files));
		want.sort(null);
		waitFor(title + " " + want, 10000, () -> {
			List<String> names = names(list);
			names.sort(null);
			return !ShadowDialog.getLatestDialog().isShowing() && names.equals(want)
					&& browser.getTitle().toString().equals(browser.getString(R.string.browse_caption) + " " + title);
		});
	}

	private View row(String name) {
		return list.getChildAt(names(list).indexOf(name));
	}

	private void tap(String name) {
		View row = row(name);
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void waitForPhoto(ImageView image, String name) {
		Bitmap photo = BitmapFactory.decodeFile(Samples.file(name).getPath());
		waitFor(name + " shown", 10000, () -> same(photo, bitmap(image)));
	}

	private static String text(View row, int id) {
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap bitmap(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Same size and the same middle pixel. */
	private static boolean same(Bitmap want, Bitmap got) {
		return got != null && want.getWidth() == got.getWidth() && want.getHeight() == got.getHeight()
				&& want.getPixel(want.getWidth() / 2, want.getHeight() / 2) == got.getPixel(got.getWidth() / 2, got.getHeight() / 2);
	}

	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		return -1;
	}
}
