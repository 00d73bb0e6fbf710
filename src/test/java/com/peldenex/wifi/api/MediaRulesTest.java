package com.peldenex.wifi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldenex.Samples;

import de.waldheinz.fs.FsFile;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a clip's headers and frame index, and finding the JPEG inside a RAW file. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

	/** The app parses the first 10 sectors of a clip for its thumbnail and before playing it. */
	private static MjpegCodec parseHead(byte[] avi) {
		MjpegCodec codec = new MjpegCodec();
		codec.aviParser(Arrays.copyOf(avi, 10 * 512), false);
		assertFalse(codec.needMoreData);
		assertTrue(codec.isMjpgAviFormat());
		return codec;
	}

	/** Parsed on its own thread, so that a parser caught in a loop fails the test. */
	private static MjpegCodec parseHeadInTime(byte[] avi) throws Exception {
		FutureTask<MjpegCodec> parse = new FutureTask<>(() -> parseHead(avi));
		Thread parser = new Thread(parse);
		parser.setDaemon(true);
		parser.start();
		return parse.get(10, TimeUnit.SECONDS);
	}

	private static void assertJpegAt(byte[] data, int start, int len) {
		assertEquals(0xFFD8, (data[start] & 0xFF) << 8 | data[start + 1] & 0xFF);
		assertEquals(0xFFD9, (data[start + len - 2] & 0xFF) << 8 | data[start + len - 1] & 0xFF);
	}

	@Test
	public void clipHeadGivesSizeRateLengthAndFirstFrame() throws Exception {
		byte[] avi = Samples.bytes("CLIP0001.AVI");
		MjpegCodec codec = parseHead(avi);
		MjpegCodec.ListHdrl hdrl = codec.riffAvi.listHdrl;
		assertEquals(10, hdrl.mainAviHeader.dwTotalFrames);
		assertEquals(320, hdrl.mainAviHeader.dwWidth);
		assertEquals(240, hdrl.mainAviHeader.dwHeight);
		MjpegCodec.AviStreamHeader video = hdrl.listStrls.get(0).aviStreamHeader;
		assertTrue(video.isVideo);
		assertEquals(5, video.dwRate / video.dwScale);
		assertEquals(2, hdrl.getTotalTime());
		MjpegCodec.PlayIndex first = codec.riffAvi.listMovi.firstFrame;
		assertTrue(first.isVideo);
		// the thumbnail is read from 8 bytes past the chunk (DxtWiFiManager.doGetAviJpgs)
		assertJpegAt(avi, first.offset + 8, first.len);
	}

	@Test
	public void indexAfterTheFramesLocatesEveryFrame() throws Exception {
		byte[] avi = Samples.bytes("CLIP0001.AVI");
		MjpegCodec codec = parseHead(avi);
		MjpegCodec.ListMovi movi = codec.riffAvi.listMovi;
		// where DxtWiFiManager.loadMjpgPlayTable looks for the index
		int idx1 = movi.offset + 8 + movi.len;
		assertEquals("idx1", new String(avi, idx1, 4));
		codec.aviTableParser(Arrays.copyOfRange(avi, idx1, avi.length));
		List<MjpegCodec.PlayIndex> frames = codec.riffAvi.tableInfo.PlayIndexs;
		assertEquals(codec.riffAvi.listHdrl.mainAviHeader.dwTotalFrames, frames.size());
		for (MjpegCodec.PlayIndex frame : frames)
			// the frame offset that DxtWiFiManager.mjpgPlayStart reads from
			assertJpegAt(avi, frame.offset + 8 + movi.offset + 8, frame.len);
	}

	@Test
	public void infoListBeforeTheFramesIsPassedOver() throws Exception {
		byte[] avi = Samples.bytes("CLIP0001.AVI");
		// a LIST INFO with the writing software's name between the headers and the frames
		ByteBuffer info = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
		info.put("LIST".getBytes()).putInt(26).put("INFOISFT".getBytes()).putInt(14).put("Lavf58.76.100\0".getBytes());
		int hdrlEnd = 12 + 8 + 824;
		byte[] withInfo = new byte[avi.length + 34];
		System.arraycopy(avi, 0, withInfo, 0, hdrlEnd);
		System.arraycopy(info.array(), 0, withInfo, hdrlEnd, 34);
		System.arraycopy(avi, hdrlEnd, withInfo, hdrlEnd + 34, avi.length - hdrlEnd);
		MjpegCodec codec = parseHeadInTime(withInfo);
		assertEquals(1868 + 34, codec.riffAvi.listMovi.offset);
		assertJpegAt(withInfo, codec.riffAvi.listMovi.firstFrame.offset + 8, codec.riffAvi.listMovi.firstFrame.len);
	}

	@Test
	public void otherChunksBeforeTheFramesArePassedOver() throws Exception {
		ByteBuffer avi = ByteBuffer.wrap(Samples.bytes("CLIP0001.AVI")).order(ByteOrder.LITTLE_ENDIAN);
		// a date chunk in the header list where the sample has JUNK, and in place of the JUNK
		// after the headers a maker's list and a chunk of another kind
		avi.position(0x240);
		avi.put("IDIT".getBytes());
		avi.position(844);
		avi.put("LIST".getBytes()).putInt(100).put("ncdt".getBytes());
		avi.position(844 + 108);
		avi.put("IDIT".getBytes()).putInt(1024 - 108 - 8);
		assertEquals(1868, parseHeadInTime(avi.array()).riffAvi.listMovi.offset);
	}

	@Test
	public void clipUnderOneFramePerSecondGivesItsLength() throws Exception {
		byte[] avi = Samples.bytes("CLIP0001.AVI");
		// the video stream's scale and rate: one frame every two seconds
		ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).putInt(0x80, 2).putInt(0x84, 1);
		assertEquals(20, parseHead(avi).riffAvi.listHdrl.getTotalTime());
	}

	@Test
	public void rawFilesAreSavedAsJpg() {
		assertTrue(ReadRAW.isSupportedRAWType("DSC_0001.NEF"));
		assertTrue(ReadRAW.isSupportedRAWType("IMG_0001.cr2"));
		assertFalse(ReadRAW.isSupportedRAWType("IMG_0001.JPG"));
		assertEquals("DSC_0001.jpg", ReadRAW.RAWtoJPG("DSC_0001.NEF"));
	}

	private static FsFile fileOfLength(final long length) {
		return new FsFile() {
			public long getLength() { return length; }
			public void read(long offset, ByteBuffer dest) { throw new UnsupportedOperationException(); }
			public void readTo(OutputStream out, long offset, long len) { throw new UnsupportedOperationException(); }
			public void write(long offset, ByteBuffer src, boolean flag) { throw new UnsupportedOperationException(); }
			public long getCreated() { return 0; }
			public long getLastModified() { return 0; }
		};
	}

	private static void ifdEntry(ByteBuffer b, int tag, int value) {
		b.putShort((short) tag).putShort((short) 4).putInt(1).putInt(value);
	}

	@Test
	public void tiffRawGivesItsLargerPreview() throws Exception {
		// the first 256 KiB of the file, as DxtWiFiManager.writeFileTo hands it over
		ByteBuffer b = ByteBuffer.allocate(0x40000).order(ByteOrder.LITTLE_ENDIAN);
		b.put("II".getBytes()).putShort((short) 42).putInt(8);
		b.putShort((short) 3);
		ifdEntry(b, 0x014A, 100);	// SubIFDs: the small preview
		ifdEntry(b, 0x0201, 0x1000);
		ifdEntry(b, 0x0202, 0x800);
		b.putInt(0);
		b.position(100);
		b.putShort((short) 2);
		ifdEntry(b, 0x0201, 0x200);
		ifdEntry(b, 0x0202, 0x100);
		b.putInt(0);
		ReadRAW raw = new ReadRAW(b, fileOfLength(0x100000));
		assertFalse(raw.NeedReadData());
		assertTrue(raw.IsFindJPG());
		assertEquals(0x1000, raw.Offset);
		assertEquals(0x800, raw.Size);
	}

	@Test
	public void fujiRawGivesThePreviewFromItsHeader() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(0x40000);
		b.put("FUJIFILMCCD-RAW ".getBytes());
		b.putInt(84, 0x94).putInt(88, 0x3000);
		ReadRAW raw = new ReadRAW(b, fileOfLength(0x100000));
		assertTrue(raw.IsFindJPG());
		assertEquals(0x94, raw.Offset);
		assertEquals(0x3000, raw.Size);
	}
}
