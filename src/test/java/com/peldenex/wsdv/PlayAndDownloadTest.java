package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import com.peldenex.wifi.api.MjpegPreviewInfo;
import com.varma.android.aws.service.HTTPService;

import de.waldheinz.fs.FsDirectoryEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

/** Jobs 14-16 and 22 (issues 10, 14): playing card videos, and downloading card files to the phone. */
public class PlayAndDownloadTest extends CardTest {
	private final File phone = new File(Environment.getExternalStorageDirectory(), "WSDV");

	/** A video that can stream (its "moov" box first) and one that can't (its "moov" box after 2 KB). */
	private static final byte[] STREAMABLE = mp4("moov", "mdat"), NOT_STREAMABLE = mp4("mdat", "moov");

	/** The two videos, and a RAW file (Fuji layout) whose embedded JPEG is the card's IMG_0002.JPG. */
	@Override
	protected void addFiles(File folder) throws IOException {
		Files.write(new File(folder, "DCIM/100MEDIA/MOV_0001.MP4").toPath(), STREAMABLE);
		Files.write(new File(folder, "DCIM/100MEDIA/MOV_0002.MP4").toPath(), NOT_STREAMABLE);
		byte[] jpeg = Samples.bytes("IMG_0002.JPG");
		ByteBuffer raw = ByteBuffer.allocate(0x94 + jpeg.length);
		raw.put("FUJIFILMCCD-RAW ".getBytes()).putInt(84, 0x94).putInt(88, jpeg.length);
		raw.position(0x94);
		raw.put(jpeg);
		Files.write(new File(folder, "DCIM/100MEDIA/DSCF0001.RAF").toPath(), raw.array());
		// the clip with its last two frames empty in its index
		byte[] clip = Samples.bytes("CLIP0001.AVI");
		int idx1 = new String(clip, StandardCharsets.ISO_8859_1).indexOf("idx1");
		ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN).putInt(idx1 + 8 + 16 * 8 + 12, 0).putInt(idx1 + 8 + 16 * 9 + 12, 0);
		Files.write(new File(folder, "DCIM/100MEDIA/CLIP0002.AVI").toPath(), clip);
	}

	/** Job 14: a video row plays the clip in MjpegPlayer; a drag on the seek bar shows the frame there. */
	@Test
	public void playsClipAndSeeks() {
		MjpegPlayer player = playClip("CLIP0001.AVI");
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

	/** Job 14: a clip whose last frames are empty in its index still plays to its end. */
	@Test
	public void clipWithEmptyLastFramesPlaysToItsEnd() {
		playClip("CLIP0002.AVI");
		waitFor("the end of the clip", 10000, () -> ReflectionHelpers.<Boolean>getStaticField(MjpegPlayer.class, "bVideoEnd"));
	}

	/**
	 * Job 15: the player's download action saves the clip in the phone folder; Confirm closes the
	 * player. Both empty the frame buffer only once the display thread lets go of it.
	 */
	@Test
	public void downloadsTheClipBeingPlayed() throws Exception {
		ShadowStatFs.registerStats(phone.getParent(), 1000, 1000, 1000);
		MjpegPlayer player = playClip("CLIP0001.AVI");
		Surface screen = surface((MjpegView) player.findViewById(R.id.preViewSurfaceView1));
		waitFor("a frame on the player", 10000, () -> screen.lastDrawn != null);
		whileFramesHeld(() -> shadowOf(player).clickMenuItem(R.id.action_download));
		Dialog dialog = waitForDownload(R.string.download_complete);
		assertArrayEquals(Samples.bytes("CLIP0001.AVI"), Files.readAllBytes(new File(phone, "CLIP0001.AVI").toPath()));
		whileFramesHeld(() -> {
			dialog.findViewById(R.id.buttonDismiss).performClick();
			waitForTop(SDBrowser.class, 10000);
		});
	}

	/**
	 * Job 22 (issues 5, 14): a video that can stream plays from MainMenu's local web server, which
	 * serves the card file; once the service stops itself (as MainMenu.exit asks) the port is closed.
	 */
	@Test
	public void streamsVideoFromTheWebServer() throws IOException {
		Intent play = tapVideo(openCardFolder(R.id.button_video, "MOV_0001.MP4"), "MOV_0001.MP4");
		assertEquals(Uri.parse("http://localhost:8080/MOV_0001.MP4"), play.getData());
		assertEquals("video/*", play.getType());
		waitFor("the web server", 10000, () -> HTTPService.serviceRunning);
		byte[][] got = new byte[1][];
		Thread get = new Thread(() -> got[0] = fetch("http://127.0.0.1:8080" + play.getData().getPath()));
		get.start();
		waitFor("the file over HTTP", 30000, () -> !get.isAlive());
		assertArrayEquals(STREAMABLE, got[0]);

		HTTPService.instance.stopSelf();
		waitFor("the web server to stop", 10000, () -> !HTTPService.serviceRunning);
		try {
			new Socket("127.0.0.1", HTTPService.DEFAULT_SERVER_PORT).close();
			fail("port 8080 still open");
		} catch (ConnectException e) {
			// closed
		}
	}

	/**
	 * Issue 14: a video that can't stream is downloaded by VideoPlayer once asked and played from
	 * the phone; a second tap plays the phone copy at once.
	 */
	@Test
	public void downloadsVideoThatCannotStream() throws IOException {
		SDBrowser browser = openCardFolder(R.id.button_video, "MOV_0002.MP4");
		ListView list = browser.findViewById(R.id.fileListView);
		click(list, "MOV_0002.MP4");
		waitFor("the download prompt", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.prompt_download), shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		VideoPlayer player = waitForTop(VideoPlayer.class, 10000);
		File copy = new File(phone, "MOV_0002.MP4");
		waitFor("the phone copy played", 20000, () -> !otherIntents.isEmpty());
		Intent play = otherIntents.get(0);
		assertEquals(Uri.fromFile(copy), play.getData());
		assertEquals("video/*", play.getType());
		assertArrayEquals(NOT_STREAMABLE, Files.readAllBytes(copy.toPath()));

		shadowOf(player).receiveResult(play, Activity.RESULT_OK, null); // the player is closed
		waitForTop(SDBrowser.class, 10000);
		ShadowAlertDialog.reset();
		play = tapVideo(browser, "MOV_0002.MP4");
		assertEquals(Uri.fromFile(copy), play.getData());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** VideoPlayer says so when the video can't be saved (the phone folder was removed meanwhile). */
	@Test
	public void videoDownloadFailureSaysSo() {
		SDBrowser browser = openCardFolder(R.id.button_video, "MOV_0002.MP4");
		click(browser.findViewById(R.id.fileListView), "MOV_0002.MP4");
		waitFor("the download prompt", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		phone.delete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextView status = waitForTop(VideoPlayer.class, 10000).findViewById(R.id.textProgressIndicator);
		waitFor("download_failed", 10000, () -> status.getText().toString().equals(app.getString(R.string.download_failed)));
	}

	/** A phone video given to VideoPlayer (type 1) goes to a video player at once. */
	@Test
	public void playsPhoneVideo() {
		File video = new File(phone, "MOV_0001.MP4");
		app.startActivity(new Intent(app, VideoPlayer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("type", VideoPlayer.TYPE_LOCAL_FILE).putExtra("filename", video.getPath()));
		waitFor("a player for the video", 10000, () -> !otherIntents.isEmpty());
		assertEquals(Uri.fromFile(video), otherIntents.get(0).getData());
	}

	/**
	 * Job 16: the Downloader saves the ticked files (select all, one unticked); a RAW file is saved
	 * as its JPEG, and a name already on the phone gets a new one.
	 */
	@Test
	public void downloadsSelectedFiles() throws IOException {
		ShadowStatFs.registerStats(phone.getParent(), 1000, 1000, 1000);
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
		ShadowStatFs.registerStats(phone.getParent(), 1000, 3, 3); // 12 KiB, IMG_0003.JPG has 16 KiB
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
		click(list, "100MEDIA");
		waitFor(file + " listed", 10000, () -> row(list, file) != null);
		return browser;
	}

	/** The clip's row, once the clips' thumbnails and lengths show (a tap while one loads is refused). */
	private MjpegPlayer playClip(String name) {
		SDBrowser browser = openCardFolder(R.id.button_video, name);
		ListView list = browser.findViewById(R.id.fileListView);
		waitFor("the clips' lengths", 10000, () -> Stream.of("CLIP0001.AVI", "CLIP0002.AVI").allMatch(clip -> row(list, clip) != null
				&& ((TextView) row(list, clip).findViewById(R.id.filetime)).getText().length() > 0));
		click(list, name);
		return waitForTop(MjpegPlayer.class, 10000);
	}

	/** A tap on a video row, and the intent it starts for a player. */
	private Intent tapVideo(SDBrowser browser, String name) {
		int started = otherIntents.size();
		ListView list = browser.findViewById(R.id.fileListView);
		click(list, name);
		waitFor("a player for " + name, 10000, () -> otherIntents.size() > started);
		return otherIntents.get(started);
	}

	/** An ftyp box, then two boxes of these types with 2000 bytes each. */
	private static byte[] mp4(String first, String second) {
		ByteBuffer mp4 = ByteBuffer.allocate(16 + 2 * 2008);
		mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
		for (String box : new String[] { first, second }) {
			mp4.putInt(2008).put(box.getBytes());
			for (int i = 0; i < 2000; i++)
				mp4.put((byte) (i % 251));
		}
		return mp4.array();
	}

	private static byte[] fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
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

	/** A tap on the row that shows this name. */
	private static void click(ListView list, String name) {
		list.performItemClick(row(list, name), position(list, name), 0);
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

	/**
	 * Runs action while another thread holds MjpegPlayer's frame buffer (as its display thread
	 * does while it takes a frame), and checks that the buffer did not change under that thread.
	 */
	private static void whileFramesHeld(Runnable action) throws InterruptedException {
		CountDownLatch held = new CountDownLatch(1);
		int[] sizes = new int[2];
		MjpegPreviewInfo frame = new MjpegPreviewInfo(null, 0);
		Thread display = new Thread(() -> {
			synchronized (MjpegPlayer.bmpQueueTemp) {
				MjpegPlayer.bmpQueueTemp.add(frame);
				sizes[0] = MjpegPlayer.bmpQueueTemp.size();
				held.countDown();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				sizes[1] = MjpegPlayer.bmpQueueTemp.size();
				MjpegPlayer.bmpQueueTemp.remove(frame);
			}
		});
		display.start();
		held.await();
		action.run();
		display.join();
		assertEquals(sizes[0], sizes[1]);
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
