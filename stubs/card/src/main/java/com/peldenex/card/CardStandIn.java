/*
 * Stand-in for the Wi-Fi SD card in a camera (own code, not the device's firmware). A plain program
 * that serves the card's UDP protocol on 127.0.0.1:34568 (the app's mode-2 server port) over a disk
 * image file, for tests on machines without the device. It only stores and serves sectors, camera
 * parameters and the Wi-Fi info; the app does all FAT work itself.
 *
 * Run: java -cp card-standin-1.0.jar:fat32-lib-relocated-1.0.jar com.peldenex.card.CardStandIn
 *      [--from <folder>] --image <file>
 * With --from the image is made anew from the folder; the program runs until killed.
 */
package com.peldenex.card;

import de.waldheinz.fat32lib.BlockDevice;
import de.waldheinz.fat32lib.FsDirectory;
import de.waldheinz.fat32lib.fat.FatFileSystem;
import de.waldheinz.fat32lib.fat.FatType;
import de.waldheinz.fat32lib.fat.SuperFloppyFormatter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class CardStandIn {
	public static final int PORT = 34568;
	/** Image made by createImage: 64 MiB, one FAT32 partition from sector 2048. */
	public static final int IMAGE_SECTORS = 131072;
	public static final int PARTITION_START = 2048;

	private static final int SECTOR = 512;
	/** Sectors per Data piece: 14 because the firmware version below has major 4 (fragment mode). */
	private static final int PIECE_SECTORS = 14;
	private static final int DV_PIECE = 7168;
	private static final String VERSION = "Ver 4.0.0";
	private static final String NAME = "STANDIN";
	private static final int WIFI_INFO_LENGTH = 464;

	private final FileChannel image;
	private final DatagramSocket socket;
	private final long sectors;
	/** Camera parameters: id to {hi, lo}. */
	private final Map<Integer, int[]> params = new TreeMap<Integer, int[]>();
	private final byte[] wifiInfo = new byte[WIFI_INFO_LENGTH];
	private final Set<SocketAddress> clients = new LinkedHashSet<SocketAddress>();
	private final BitSet written = new BitSet();
	private int writeTransId = -1;
	private volatile SocketAddress liveViewClient;
	private volatile boolean running = true;
	/**
	 * Test hooks: answer each read with its pieces reversed and, before the last, a stale piece
	 * (another transfer ID); leave out slot 0 of the next read of several pieces.
	 */
	public volatile boolean shuffleReads, dropNextRead;
	/** The 0x04 requests seen. */
	public final List<byte[]> readRequests = Collections.synchronizedList(new ArrayList<byte[]>());
	private final Thread receiver;
	private final Thread liveView;

	private CardStandIn(File imageFile) throws IOException {
		System.setProperty("java.awt.headless", "true");
		image = new RandomAccessFile(imageFile, "rw").getChannel();
		sectors = image.size() / SECTOR;
		LocalDateTime now = LocalDateTime.now();
		for (int id : new int[] { 65, 66, 80, 98, 103, 105, 113, 114, 115, 117, 120, 141, 144, 145, 146, 147, 148, 149 })
			params.put(id, new int[] { 0, 0 });
		params.put(1, new int[] { 0, 1 });
		params.put(75, new int[] { 0, 3 });
		params.put(112, new int[] { 0, 1 });
		params.put(82, new int[] { now.getYear() - 2000, now.getMonthValue() });
		params.put(83, new int[] { now.getDayOfMonth(), 0 });
		params.put(84, new int[] { now.getHour(), now.getMinute() });
		params.put(85, new int[] { now.getSecond(), 0 });
		// AP mode, AP SSID and key, IP, channel 6, 5 users, "DXT" tag, struct version 1
		wifiInfo[0] = 1;
		putText(wifiInfo, 2, 64, "CARD-STANDIN");
		putText(wifiInfo, 6, 96, "12345678");
		System.arraycopy(new byte[] { 127, 0, 0, 1 }, 0, wifiInfo, 10, 4);
		putText(wifiInfo, 14, 32, "admin");
		putText(wifiInfo, 15, 48, "admin");
		wifiInfo[16] = 6;
		wifiInfo[17] = 5;
		System.arraycopy("DXT".getBytes(), 0, wifiInfo, 19, 3);
		wifiInfo[22] = 1;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		receiver = new Thread(this::receive, "card-standin");
		liveView = new Thread(this::stream, "card-standin-liveview");
		liveView.setDaemon(true);
	}

	/** Serves the given image file on 127.0.0.1:34568 until stop. */
	public static CardStandIn start(File imageFile) throws IOException {
		CardStandIn card = new CardStandIn(imageFile);
		card.receiver.start();
		card.liveView.start();
		return card;
	}

	public void stop() {
		running = false;
		socket.close();
		try {
			receiver.join();
			liveView.join();
			image.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The camera parameter {hi, lo} of id, or null if never set. */
	public synchronized int[] getParam(int id) {
		int[] v = params.get(id);
		return v == null ? null : v.clone();
	}

	/** Sets camera parameter id to {hi, lo}, as the camera does (e.g. 75 battery, 1 capacity: lo 1 = not full). */
	public synchronized void setParam(int id, int hi, int lo) {
		params.put(id, new int[] { hi, lo });
	}

	/** The 464-byte Wi-Fi info block (layout of the app's WiFiInfo). */
	public synchronized byte[] getWifiInfo() {
		return wifiInfo.clone();
	}

	/** Tells every client seen so far that the client with this IPv4 address wrote to the card (0x09). */
	public void notifyNewData(byte[] ip) throws IOException {
		sendNewData(ip, System.currentTimeMillis(), null);
	}

	/** Sends a CardInfo unasked, e.g. to 127.0.0.1:34569 where the app cannot broadcast "CAM". */
	public void sendCardInfo(SocketAddress to) throws IOException {
		send(cardInfo(), to);
	}

	public static void main(String[] args) throws IOException {
		File from = null, imageFile = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--from"))
				from = new File(args[i + 1]);
			else if (args[i].equals("--image"))
				imageFile = new File(args[i + 1]);
		}
		if (imageFile == null) {
			System.err.println("usage: CardStandIn [--from <folder>] --image <file>");
			System.exit(2);
		}
		if (from != null)
			createImage(from, imageFile);
		start(imageFile);
		System.out.println("card stand-in on 127.0.0.1:" + PORT + " serving " + imageFile);
	}

	// ---- image

	/** Makes a 64 MiB image: an MBR with one FAT32 partition holding the folder's files and subfolders. */
	public static void createImage(File folder, File imageFile) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(imageFile, "rw")) {
			raf.setLength(0);
			raf.setLength((long) IMAGE_SECTORS * SECTOR);
			byte[] mbr = new byte[SECTOR];
			mbr[446 + 4] = 0x0C; // FAT32 (LBA)
			putLE(mbr, 454, PARTITION_START);
			putLE(mbr, 458, IMAGE_SECTORS - PARTITION_START);
			mbr[510] = 0x55;
			mbr[511] = (byte) 0xAA;
			raf.write(mbr);
			FatFileSystem fs = format(raf.getChannel(), PARTITION_START, IMAGE_SECTORS - PARTITION_START);
			copy(folder, fs.getRoot());
			fs.close();
		}
	}

	private static FatFileSystem format(FileChannel channel, long start, long count) throws IOException {
		return SuperFloppyFormatter.get(new Partition(channel, start * SECTOR, count * SECTOR))
				.setFatType(FatType.FAT32).format();
	}

	private static void copy(File folder, FsDirectory to) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				copy(f, to.addDirectory(f.getName()).getDirectory());
			else
				to.addFile(f.getName()).getFile().write(0, ByteBuffer.wrap(Files.readAllBytes(f.toPath())));
		}
	}

	/** The first MBR partition as a fat32-lib device. */
	public static class Partition implements BlockDevice {
		private final FileChannel channel;
		private final long offset, size;

		public Partition(FileChannel channel, long offset, long size) {
			this.channel = channel;
			this.offset = offset;
			this.size = size;
		}

		public long getSize() {
			return size;
		}

		public void read(long devOffset, ByteBuffer dest) throws IOException {
			int n;
			while (dest.hasRemaining() && (n = channel.read(dest, offset + devOffset)) >= 0)
				devOffset += n;
		}

		public void write(long devOffset, ByteBuffer src) throws IOException {
			while (src.hasRemaining())
				devOffset += channel.write(src, offset + devOffset);
		}

		public void flush() {
		}

		public int getSectorSize() {
			return SECTOR;
		}

		public void close() {
		}

		public boolean isClosed() {
			return false;
		}

		public boolean isReadOnly() {
			return false;
		}
	}

	// ---- UDP

	private void receive() {
		byte[] buf = new byte[8192];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	private void handle(byte[] in, SocketAddress from) throws IOException {
		synchronized (clients) {
			clients.add(from);
		}
		if (in.length >= 3 && in[0] == 'C' && in[1] == 'A' && in[2] == 'M') {
			send(cardInfo(), from);
			return;
		}
		if (in.length < 8)
			return;
		switch (in[7]) {
		case 0x04:
			readData(in, from);
			break;
		case 0x05:
			writeData(in, from);
			break;
		case 0x0A:
			synchronized (this) {
				// The app's dialog sends a fresh block: take only IP, channel and AP SSID / key.
				System.arraycopy(in, 48 + 10, wifiInfo, 10, 4);
				wifiInfo[16] = in[48 + 16];
				wifiInfo[2] = in[48 + 2];
				wifiInfo[6] = in[48 + 6];
				System.arraycopy(in, 48 + 64, wifiInfo, 64, 96);
			}
			// fall through: answered with the updated info
		case 0x0B:
			byte[] info = packet(0x0B, 14 + WIFI_INFO_LENGTH);
			System.arraycopy(getWifiInfo(), 0, info, 14, WIFI_INFO_LENGTH);
			send(info, from);
			break;
		case 0x16:
			send(packet(0x16, 16), from);
			break;
		case 0x17:
			send(packet(0x17, 16), from);
			sendNewData(((InetSocketAddress) from).getAddress().getAddress(), ByteBuffer.wrap(in, 8, 8).getLong(), from);
			break;
		case 0x18:
			send(writeAck(0x18), from);
			break;
		case 0x43:
			setParameter(in, from);
			break;
		case 0x44:
			queryParameter(in, from);
			break;
		default:
			break;
		}
	}

	private byte[] cardInfo() {
		byte[] p = packet(0x01, 512);
		System.arraycopy(new byte[] { 127, 0, 0, 1 }, 0, p, 14, 4);
		System.arraycopy(new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 }, 0, p, 18, 6);
		p[24] = 'S';
		p[25] = 'D';
		System.arraycopy(VERSION.getBytes(), 0, p, 26, VERSION.length());
		putLE(p, 37, (int) sectors);
		p[41] = 0; // AP mode
		p[42] = (byte) NAME.length();
		System.arraycopy(NAME.getBytes(), 0, p, 43, NAME.length());
		int count = 43 + NAME.length() + 1;
		int end = count + 1;
		p[end++] = 0; // product name
		p[end++] = (byte) NAME.length();
		System.arraycopy(NAME.getBytes(), 0, p, end, NAME.length());
		end += NAME.length();
		synchronized (this) {
			p[count] = (byte) (params.size() + 1);
			end = putElements(p, end, new ArrayList<Integer>(params.keySet()));
		}
		p[count - 1] = (byte) (end - count - 1);
		return Arrays.copyOf(p, end);
	}

	private void readData(byte[] in, SocketAddress from) throws IOException {
		long lba = ByteBuffer.wrap(in, 8, 4).getInt() & 0xFFFFFFFFL;
		int n = ByteBuffer.wrap(in, 12, 2).getShort() & 0xFFFF;
		readRequests.add(in);
		List<byte[]> pieces = new ArrayList<byte[]>();
		for (int i = 0; i * PIECE_SECTORS < n; i++) {
			int len = Math.min(PIECE_SECTORS, n - i * PIECE_SECTORS) * SECTOR;
			ByteBuffer out = ByteBuffer.wrap(packet(0x04, 24 + len));
			out.putInt(8, (int) (lba + i * PIECE_SECTORS));
			out.putShort(12, (short) (i * PIECE_SECTORS));
			out.putShort(14, (short) 24);
			out.putShort(16, (short) len);
			System.arraycopy(in, 48, out.array(), 18, 4);
			out.position(24);
			long pos = (lba + i * PIECE_SECTORS) * SECTOR;
			// past the end of the image the rest stays zero
			synchronized (image) {
				while (out.hasRemaining() && image.read(out, pos + out.position() - 24) >= 0)
					;
			}
			pieces.add(out.array());
		}
		if (dropNextRead && pieces.size() > 1) {
			dropNextRead = false;
			pieces.remove(0);
		}
		if (shuffleReads) {
			Collections.reverse(pieces);
			byte[] stale = pieces.get(0).clone();
			stale[21]++;
			Arrays.fill(stale, 24, stale.length, (byte) 0x5A);
			pieces.add(pieces.size() - 1, stale);
		}
		for (byte[] p : pieces)
			send(p, from);
	}

	private void writeData(byte[] in, SocketAddress from) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(in);
		long lba = b.getInt(8) & 0xFFFFFFFFL;
		int dataOffset = b.getShort(14) & 0xFFFF;
		int size = b.getShort(16) & 0xFFFF;
		int index = b.getShort(18) & 0xFFFF;
		int transId = b.getShort(20) & 0xFFFF;
		int offsetOfSector = b.getShort(22) & 0xFFFF;
		synchronized (image) {
			ByteBuffer src = ByteBuffer.wrap(in, dataOffset, size);
			long pos = lba * SECTOR + offsetOfSector;
			while (src.hasRemaining())
				pos += image.write(src, pos);
		}
		synchronized (this) {
			if (transId != writeTransId) {
				writeTransId = transId;
				written.clear();
			}
			written.set(index);
		}
		send(writeAck(0x05), from);
	}

	/** WriteData ack / status answer: trans ID, retry index 0, packets stored in a row from 0, write enabled. */
	private synchronized byte[] writeAck(int code) {
		ByteBuffer b = ByteBuffer.wrap(packet(code, 16));
		b.putShort(8, (short) writeTransId);
		b.putShort(12, (short) written.nextClearBit(0));
		b.putShort(14, (short) 1);
		return b.array();
	}

	private void sendNewData(byte[] ip, long writeStartTime, SocketAddress except) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(packet(0x09, 20));
		b.position(8);
		b.put(ip, 0, 4);
		b.putLong(writeStartTime);
		List<SocketAddress> to;
		synchronized (clients) {
			to = new ArrayList<SocketAddress>(clients);
		}
		for (SocketAddress a : to) {
			if (!a.equals(except))
				send(b.array(), a);
		}
	}

	private void setParameter(byte[] in, SocketAddress from) throws IOException {
		int func = in[8] & 0xFF;
		int id = in[11] & 0xFF;
		if (func == 6) // keep-alive: an answer would take the place of a pending set's
			return;
		if (func == 2)
			liveViewClient = from;
		else if (func == 3)
			liveViewClient = null;
		else if (func == 4) {
			synchronized (this) {
				params.put(id, new int[] { in[12] & 0xFF, in[13] & 0xFF });
			}
			if (id == 66 && in[13] == 0)
				liveViewClient = null;
			if (id == 105)
				formatPartition();
		}
		byte[] out = Arrays.copyOf(in, 52);
		out[6] = 0x02;
		out[9] = 0;
		send(out, from);
		if (func == 4 && id == 70) { // shot done
			byte[] done = packet(0x43, 52);
			done[8] = 11;
			done[11] = 70;
			send(done, from);
		}
	}

	private void queryParameter(byte[] in, SocketAddress from) throws IOException {
		int id = in[11] & 0xFF;
		List<Integer> ids = id == 80 ? Arrays.asList(82, 83, 84, 85) : Arrays.asList(id);
		byte[] out = packet(0x44, 12 + 4 * ids.size());
		out[8] = 1;
		out[10] = (byte) (4 * ids.size());
		out[11] = (byte) ids.size();
		synchronized (this) {
			putElements(out, 12, ids);
		}
		send(out, from);
	}

	/** Writes [id][2][hi][lo] for each id (0/0 if unknown) from off; returns the end. */
	private int putElements(byte[] p, int off, List<Integer> ids) {
		for (int id : ids) {
			int[] v = params.getOrDefault(id, new int[2]);
			p[off++] = (byte) id;
			p[off++] = 2;
			p[off++] = (byte) v[0];
			p[off++] = (byte) v[1];
		}
		return off;
	}

	/** Makes the MBR's first partition an empty FAT32 volume again. */
	private void formatPartition() throws IOException {
		ByteBuffer mbr = ByteBuffer.allocate(SECTOR);
		synchronized (image) {
			image.read(mbr, 0);
			long start = Integer.toUnsignedLong(Integer.reverseBytes(mbr.getInt(454)));
			long count = Integer.toUnsignedLong(Integer.reverseBytes(mbr.getInt(458)));
			format(image, start, count).close();
		}
	}

	// ---- live view

	private void stream() {
		int frame = 0;
		while (running) {
			SocketAddress to = liveViewClient;
			try {
				if (to != null)
					sendFrame(++frame, to);
				Thread.sleep(66);
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	/** One 640x480 JPEG frame as DvData pieces: the chunk "00dc" + LE length + JPEG cut in 7168-byte slices. */
	private void sendFrame(int frame, SocketAddress to) throws IOException {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x20, 0x40, 0x80));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.fillRect((frame * 8) % 640, 400, 40, 40);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
		g.drawString("frame " + frame, 120, 260);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write("00dc".getBytes());
		jpeg.write(new byte[4]);
		ImageIO.write(img, "jpg", jpeg);
		byte[] chunk = jpeg.toByteArray();
		putLE(chunk, 4, chunk.length - 8);
		int rec, charger, battery;
		synchronized (this) {
			rec = params.get(66)[1];
			charger = params.get(75)[0];
			battery = params.get(75)[1];
		}
		for (int i = 0; i * DV_PIECE < chunk.length; i++) {
			int len = Math.min(DV_PIECE, chunk.length - i * DV_PIECE);
			ByteBuffer b = ByteBuffer.wrap(packet(0x42, 24 + len));
			b.putInt(8, chunk.length);
			b.putShort(12, (short) (14 * i));
			b.putShort(14, (short) (i == 0 ? 32 : 24));
			b.putShort(16, (short) len);
			b.put(18, (byte) ((rec << 4) | (charger & 0x0F)));
			b.put(19, (byte) battery);
			b.putInt(20, frame);
			System.arraycopy(chunk, i * DV_PIECE, b.array(), 24, len);
			send(b.array(), to);
		}
	}

	// ---- helpers

	/** A card-to-app packet: "DXT157", direction 0x02, the code. */
	private static byte[] packet(int code, int length) {
		byte[] p = new byte[length];
		System.arraycopy("DXT157".getBytes(), 0, p, 0, 6);
		p[6] = 0x02;
		p[7] = (byte) code;
		return p;
	}

	private void send(byte[] data, SocketAddress to) throws IOException {
		socket.send(new DatagramPacket(data, data.length, to));
	}

	private static void putLE(byte[] b, int off, int v) {
		ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(off, v);
	}

	private static void putText(byte[] b, int lengthOffset, int offset, String s) {
		b[lengthOffset] = (byte) s.length();
		System.arraycopy(s.getBytes(), 0, b, offset, s.length());
	}
}
