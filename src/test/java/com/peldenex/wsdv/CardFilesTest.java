package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldenex.Samples;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class CardFilesTest extends CardTest {

	/**
	 * Issue 4: over the card's FAT32 partition, the app's DxtWiFiDevice lists a folder, reads a
	 * file with readTo, and writes a new file that the card image then holds.
	 */
	@Test
	public void listsReadsAndWritesCardFiles() throws IOException {
		openMainMenu();
		DxtWiFi.sdCard.getFileSystem();
		// The mount finishes later, so readiness is polled for up to 10 s.
		waitFor("the card's file system", 10000, () -> DxtWiFi.sdCard.isFileSystemReady());
		FsDirectory media = DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory()
				.getEntry("100MEDIA").getDirectory();
		Set<String> names = new TreeSet<>();
		// Names starting with a dot, such as the . and .. entries, are left out of the comparison.
		for (FsDirectoryEntry e : media)
			if (!e.getName().startsWith("."))
				names.add(e.getName());
		assertEquals(Set.of("CLIP0001.AVI", "IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG"), names);

		FsFile photo = media.getEntry("IMG_0003.JPG").getFile();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		photo.readTo(read, 0, photo.getLength());
		assertArrayEquals(Samples.bytes("IMG_0003.JPG"), read.toByteArray());

		byte[] note = new byte[20000];
		// Seed 4 gives the same 20000 bytes every run, spanning 40 sectors.
		new Random(4).nextBytes(note);
		assertTrue(DxtWiFi.sdCard.writeDataStart());
		DxtWiFi.sdCard.addFile(media, "NOTE.BIN").getFile().write(0, ByteBuffer.wrap(note), false);
		DxtWiFi.sdCard.flush();
		DxtWiFi.sdCard.writeDataStop();

		assertArrayEquals(note, readCardFile("DCIM/100MEDIA/NOTE.BIN"));
	}
}
