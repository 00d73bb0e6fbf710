/*
 * Builds card datagrams by hand and parses them with the protocol classes, or builds requests and
 * reads their bytes back. Answers start from Samples.packet with direction 2 and a command code,
 * then get fields put at fixed offsets; requests are checked for the DXT157 tag, direction 1,
 * their code and their length. The read test links both sides by echoing the request's transfer id
 * into the DataPacket that answers it.
 */
package com.peldenex.wifi.protocol;

import static com.peldenex.Samples.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFiDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card protocol: the requests the app builds and the answers it reads. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/** A card info answer as protocol.md 4.1 lays it out. */
	private static byte[] cardInfo(String version) {
		// The answer is 67 bytes: the address at 14, the SD tag and version text from 24, the
		// capacity at 37 and a list of parameter entries from 42.
		ByteBuffer b = ByteBuffer.wrap(packet(67, 2, 0x01));
		b.position(14);
		b.put(new byte[] { 127, 0, 0, 1 });
		b.position(24);
		b.put("SD".getBytes());
		b.put(version.getBytes());
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(37, 0x12345678);
		b.position(42);
		b.put((byte) 2).put("A1".getBytes()).put((byte) 0).put((byte) 4);
		b.put((byte) 0).put((byte) 8).put("GPDV6624".getBytes());
		// Entries as the parser reads them: id, value length, then that many bytes, so 0x70, 2, 1,
		// 3 gives hi 1 and lo 3.
		b.put(new byte[] { 0x01, 1, 1, 0x6B, 1, 5, 0x70, 2, 1, 3 });
		return b.array();
	}

	@Test
	public void cardInfoGivesAddressCapacityAndPieceSize() {
		CardInfoPacket info = new CardInfoPacket(cardInfo("Ver 4.0.0"), 67);
		assertTrue(info.isValid());
		assertEquals("127.0.0.1", info.getSDCardIP());
		assertEquals(0x12345678L, info.getSDCardCapacity());
		assertTrue(info.getAPMode());
		// Version 4.0.0 turns fragment mode on, and a device then takes 14 sectors per piece;
		// 3.1.2 leaves it off and gives 2.
		DxtWiFiDevice device = new DxtWiFiDevice();
		device.setFragmentMode(info.isFragmentMode());
		assertEquals(14, device.getSectionSize());

		device.setFragmentMode(new CardInfoPacket(cardInfo("Ver 3.1.2"), 67).isFragmentMode());
		assertEquals(2, device.getSectionSize());
		// The same bytes with a length of 41, short of the entries that start at 42, are rejected.
		assertFalse(new CardInfoPacket(cardInfo("Ver 4.0.0"), 41).isValid());
	}

	@Test
	public void cardInfoListsTheCameraParameters() {
		CardInfoPacket info = new CardInfoPacket(cardInfo("Ver 4.0.0"), 67);
		Map<Integer, ElemIdInfo> byId = new HashMap<>();
		for (ElemIdInfo e : info.getIdInfo())
			byId.put(e.getId(), e);
		assertEquals(0, byId.get(0).getLoValue());
		assertEquals(1, byId.get(1).getLoValue());
		assertEquals(1, byId.get(0x70).getHiValue());
		assertEquals(3, byId.get(0x70).getLoValue());
		assertEquals(0xFF, byId.get(0x79).getLoValue());
		assertEquals(0xFF, byId.get(0x7A).getLoValue());
		assertEquals("A1-5", info.getSubVersion());
	}

	@Test
	public void everyRequestCarriesTheHeader() {
		// Each row: a request, the command code expected at byte 7 and the request's total length.
		Object[][] requests = {
				{ new ReadDataPacket(false), 0x04, 52 },
				{ new QueryWiFiInfoPacket(), 0x0B, 48 },
				{ new SetWiFiInfoPacket(), 0x0A, 512 },
				{ new DV_Parameter(4, 0x70, 0, 3), 0x43, 52 },
				{ new DV_QueryParameter(1, 0x50, 0, 0), 0x44, 52 } };
		for (Object[] r : requests) {
			DXTPacket p = (DXTPacket) r[0];
			byte[] b = p.getByteArray();
			assertEquals("DXT157", new String(b, 0, 6));
			assertEquals(1, b[6]);
			// b[7] is a signed byte, which compares equal only for codes below 0x80, true of every
			// row.
			assertEquals((int) (Integer) r[1], b[7]);
			assertEquals((int) (Integer) r[2], p.getLength());
		}
	}

	@Test
	public void readRequestAndTheDataPieceThatAnswersIt() {
		ReadDataPacket read = new ReadDataPacket(true);
		read.setMaxLBA(1000);
		read.setLBA(990);
		read.setSecotrs(256);
		read.incrementTransferID();
		ByteBuffer req = ByteBuffer.wrap(read.getByteArray());
		assertEquals(990, req.getInt(8));
		// 256 sectors from LBA 990 with max LBA 1000 go out as 11, that is 1000 − 990 + 1, so the
		// read ends on sector 1000.
		assertEquals(11, req.getShort(12));
		assertEquals(2, req.getInt(48));
		read.setLBA(1001);
		// req wraps the packet's live array, as the transfer id checks below show, so the
		// unchanged 990 means an LBA past the maximum is not taken.
		assertEquals(990, req.getInt(8));

		// The second 14-sector piece, as the card sends it: the request's transfer id echoed
		ByteBuffer piece = ByteBuffer.wrap(packet(24 + 1024, 2, 0x04));
		// Header fields as the parser reads them: LBA 1004 at 8, 14 sectors at 12, data offset 24
		// at 14, 1024 data bytes at 16 and the request's transfer id at 18.
		piece.putInt(8, 990 + 14).putShort(12, (short) 14).putShort(14, (short) 24)
				.putShort(16, (short) 1024).putInt(18, req.getInt(48));
		DataPacket data = new DataPacket(piece.array(), piece.capacity());
		assertTrue(data.isValid());
		assertEquals(read.getTransferID(), data.getTransferID());
		assertEquals(1, data.getCount() / 14);
		assertEquals(24, data.getDataOffset());
		assertEquals(1024, data.getDataLength());

		read.setTransferID(65535);
		assertEquals(65535, req.getInt(48));
		// The id wraps from 65535 to 0 in the getter and in the bytes at 48 alike.
		read.incrementTransferID();
		assertEquals(0, read.getTransferID());
		assertEquals(0, req.getInt(48));
	}

	@Test
	public void cameraParameterSetQueryAndAnswer() {
		assertArrayEquals(new byte[] { 4, 0x51, 0, 0x70, 0, 3 },
				slice(new DV_Parameter(4, 0x70, 0, 3).getByteArray(), 8, 6));
		// A query puts 0x80 where a set puts 0 and zeroes both value bytes, so the 7, 7 passed in
		// never go out.
		assertArrayEquals(new byte[] { 1, 0x51, (byte) 0x80, 0x50, 0, 0 },
				slice(new DV_QueryParameter(1, 0x50, 7, 7).getByteArray(), 8, 6));

		byte[] answer = packet(19, 2, 0x44);
		answer[8] = 1;
		answer[11] = 2;
		// Status 1 at 8 and an entry count of 2 at 11, then id, length and value bytes from 12;
		// the 7 bytes end exactly at 19.
		System.arraycopy(new byte[] { 0x52, 2, 25, (byte) 200, 0x53, 1, 17 }, 0, answer, 12, 7);
		DvQueryParameterPacket query = new DvQueryParameterPacket(answer, 19);
		assertTrue(query.getStatus());
		assertEquals(2, query.getIdCnt());
		assertEquals(0x52, query.getIdInfo().get(0).getId());
		assertEquals(25, query.getIdInfo().get(0).getHiValue());
		// 200 is stored as the signed byte −56, so the value bytes are read as unsigned.
		assertEquals(200, query.getIdInfo().get(0).getLoValue());
		assertEquals(0x53, query.getIdInfo().get(1).getId());
		assertEquals(17, query.getIdInfo().get(1).getLoValue());

		// A nonzero byte 9 makes the same answer yield no entries.
		answer[9] = 1;
		assertEquals(0, new DvQueryParameterPacket(answer, 19).getIdInfo().size());
	}

	@Test
	public void liveViewPieceGivesFrameSlotAndCameraState() {
		ByteBuffer b = ByteBuffer.wrap(packet(24 + 100, 2, 0x42));
		// Byte 18 packs two nibbles, 0x25 giving record mode 2 and battery charger 5; byte 19 is
		// the battery level, and the transfer id sits at 20, not at 18 as in a DataPacket.
		b.putInt(8, 20000).putShort(12, (short) 14).putShort(14, (short) 24).putShort(16, (short) 100)
				.put(18, (byte) 0x25).put(19, (byte) 100).putInt(20, 7);
		DvDataPacket piece = new DvDataPacket(b.array(), b.capacity());
		assertTrue(piece.isValid());
		assertEquals(20000, piece.getTotalLen());
		assertEquals(1, piece.getCount() / 14);
		assertEquals(24, piece.getDataOffset());
		assertEquals(100, piece.getDataLength());
		assertEquals(2, piece.getRecordMode());
		assertEquals(5, piece.getBatteryCharger());
		assertEquals(100, piece.getBatteryStatus());
		assertEquals(7, piece.getTransferID());
	}

	@Test
	public void wifiSettingsSentAreReadBackFromTheAnswer() throws Exception {
		WiFiInfo info = WiFiInfo.createNew();
		info.setIP("192.168.5.1");
		info.setChannel(11);
		info.setApSSID(info.new SSID("WSDV_AP", "12345678"));
		info.addStaSSID(info.new SSID("home", "secret"));
		info.addStaSSID(info.new SSID("Café Zürich", "clé-été"));
		info.setGuestName("visitor1");
		info.setGuestPassword("guest123");
		// the guest fields hold 8 bytes each, up to the end of the block
		assertThrows(IOException.class, () -> info.setGuestName("visitor12"));
		assertThrows(IOException.class, () -> info.setGuestPassword("guest1234"));
		SetWiFiInfoPacket set = new SetWiFiInfoPacket();
		set.setWiFiInfo(info);
		byte[] sent = set.getByteArray();
		assertEquals("DXT", new String(sent, 48 + 19, 3));
		assertEquals(1, sent[48 + 22]);

		// The card answers with the same 464-byte block at 14
		byte[] answer = packet(478, 2, 0x0B);
		System.arraycopy(sent, 48, answer, 14, 464);
		WiFiInfoPacket reply = new WiFiInfoPacket(answer, 478);
		assertTrue(reply.isValid());
		WiFiInfo got = reply.getWifiInfo();
		assertEquals("192.168.5.1", got.getIP());
		assertEquals(11, got.getChannel());
		assertEquals("WSDV_AP", got.getApSSID().getName());
		assertEquals("12345678", got.getApSSID().getKey());
		assertEquals(2, got.getNrStaSSID());
		assertEquals("home", got.getStaSSID(0).getName());
		assertEquals("secret", got.getStaSSID(0).getKey());
		assertEquals("Café Zürich", got.getStaSSID(1).getName());
		assertEquals("clé-été", got.getStaSSID(1).getKey());
		assertEquals("visitor1", got.getGuestName());
		assertEquals("guest123", got.getGuestPassword());

		// The block as the card answered it can be sent back as it is
		SetWiFiInfoPacket again = new SetWiFiInfoPacket();
		again.setWiFiInfo(got);
		// A block parsed and then set again must come out byte for byte the same as the one first
		// sent.
		assertArrayEquals(slice(sent, 48, 464), slice(again.getByteArray(), 48, 464));
	}

	@Test
	public void printingABufferLeavesItsPositionAndLimit() {
		ByteBuffer data = ByteBuffer.allocate(1024);
		data.position(600);
		// Each mode must restore position and limit, checked here at 600 and 1024 and, after the
		// flipped window below, at 100 and 300.
		DXTdebug.printByteBufferData(DXTdebug.SHOW_MODE_FIRST_512BYTE, data);
		assertEquals(600, data.position());
		assertEquals(1024, data.limit());
		// a buffer flipped after 300 bytes were put in
		data.limit(300).position(100);
		DXTdebug.printByteBufferData(DXTdebug.SHOW_MODE_ALL, data);
		DXTdebug.printByteBufferData(DXTdebug.SHOW_MODE_LAST_512BYTE, data);
		assertEquals(100, data.position());
		assertEquals(300, data.limit());
	}

	private static byte[] slice(byte[] b, int from, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, from, r, 0, len);
		return r;
	}
}
