package com.peldenex.wsdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.peldenex.Samples;

import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Issue 10: sectors come as Data pieces that the app puts together by slot, whatever their order,
 * taking only those of the current transfer ID; a read left short is asked for again as it was.
 * Both read paths are used: mounting reads the FAT with readData, a download reads a photo of three
 * pieces with readTo.
 */
public class CardReadTest extends CardTest {

	/** Mounts the card's file system and gives IMG_0003.JPG (32 sectors: three pieces). */
	private FsFile mountAndFindPhoto() throws IOException {
		openMainMenu();
		DxtWiFi.sdCard.getFileSystem();
		waitFor("the card's file system", 10000, () -> DxtWiFi.sdCard.isFileSystemReady());
		return DxtWiFi.sdCard.getRootDirectory().getEntry("DCIM").getDirectory().getEntry("100MEDIA")
				.getDirectory().getEntry("IMG_0003.JPG").getFile();
	}

	private static void assertReadExactly(FsFile photo) throws IOException {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		photo.readTo(read, 0, photo.getLength());
		assertArrayEquals(Samples.bytes("IMG_0003.JPG"), read.toByteArray());
	}

	@Test
	public void piecesInAnyOrderAndStalePiecesGiveExactBytes() throws IOException {
		card.shuffleReads = true;
		assertReadExactly(mountAndFindPhoto());
	}

	@Test
	public void lostPieceIsAskedForAgainWithTheSameRequest() throws IOException {
		card.dropNextRead = true; // a piece of the FAT, read with readData
		FsFile photo = mountAndFindPhoto();
		card.dropNextRead = true;
		assertReadExactly(photo);
		List<byte[]> sent;
		synchronized (card.readRequests) {
			sent = new ArrayList<>(card.readRequests);
		}
		int resent = 0;
		for (int i = 1; i < sent.size(); i++)
			if (Arrays.equals(sent.get(i - 1), sent.get(i))) // same LBA, count and transfer ID
				resent++;
		assertTrue("each lost piece asked for again", resent >= 2);
	}

	/** A read the card no longer answers fails once the retries run out, not gives the buffer back unfilled. */
	@Test
	public void readTheCardNoLongerAnswersFails() throws IOException {
		FsFile photo = mountAndFindPhoto();
		card.stop();
		assertThrows(IOException.class, () -> photo.read(0, ByteBuffer.allocate(512)));
	}
}
