package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldenex.Samples;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Which files count as photos and clips, and the thumbnail a phone photo gets in the file list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LocalFileRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileKindsPickTheJob() {
		assertTrue(DxtWiFi.isSupportedImageType("IMG_0001.jpg"));
		assertTrue(DxtWiFi.isSupportedImageType("DSC_0001.NEF"));
		assertFalse(DxtWiFi.isSupportedImageType("CLIP0001.AVI"));
		assertTrue(DxtWiFi.isSupportedVideoType("CLIP0001.AVI"));
		assertTrue(DxtWiFi.isSupportedVideoType("MOV_0001.mp4"));
		assertTrue(DxtWiFi.isSupportAVIFile("clip0001.avi"));
		assertFalse(DxtWiFi.isSupportAVIFile("MOV_0001.MP4"));
	}

	/** The bytes the file list row decoded for its thumbnail (before scaling it). */
	private static byte[] thumbnailSource(String name) {
		Context context = RuntimeEnvironment.getApplication();
		LocalFileListViewAdapter adapter = new LocalFileListViewAdapter(context,
				Arrays.asList(Samples.file(name)), false);
		ImageView thumb = adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.thumb);
		Bitmap scaled = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		Bitmap decoded = shadowOf(scaled).getCreatedFromBitmap();
		assertNotNull(name + " shows a file icon, not a thumbnail", decoded);
		return shadowOf(decoded).getCreatedFromBytes();
	}

	@Test
	public void exifPhotoShowsItsEmbeddedThumbnail() throws Exception {
		byte[] photo = Samples.bytes("IMG_0001.JPG");
		// IFD1 of its Motorola-order EXIF: the thumbnail is 0x11FC bytes at 0xAC past the TIFF
		// header at 12
		assertArrayEquals(Arrays.copyOfRange(photo, 12 + 0xAC, 12 + 0xAC + 0x11FC),
				thumbnailSource("IMG_0001.JPG"));
	}

	@Test
	public void smallJfifPhotoShowsTheWholeImage() throws Exception {
		assertArrayEquals(Samples.bytes("IMG_0002.JPG"), thumbnailSource("IMG_0002.JPG"));
	}

	/** Phone storage that can't be used (nothing can be made in it): the folder list opens empty. */
	@Test
	public void foldersDialogWithoutStorageListsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(new File(tmp.newFile(), "storage").toPath());
		FoldersDialog dialog = new FoldersDialog(Robolectric.buildActivity(Activity.class).setup().get(), "Folders");
		dialog.show();
		assertEquals(0, ((ListView) dialog.findViewById(R.id.fileListView)).getCount());
	}
}
