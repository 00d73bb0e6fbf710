/*
 * Own code, part of the replacement of the app's file-system API: an FsFile over a file of the
 * relocated fat32-lib 0.6.5 (de.waldheinz.fat32lib.fat.FatFile, of the same simple name).
 */
package de.waldheinz.fs.fat;

import de.waldheinz.fat32lib.fat.FatAccess;
import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FatFile implements FsFile {

	private final BlockDevice device;
	private final FatEntry entry;
	private de.waldheinz.fat32lib.fat.FatFile file;

	FatFile(BlockDevice device, FatEntry entry, de.waldheinz.fat32lib.fat.FatFile file) {
		this.device = device;
		this.entry = entry;
		this.file = file;
	}

	void reset(de.waldheinz.fat32lib.fat.FatFile now) {
		file = now;
	}

	@Override
	public long getLength() {
		return file.getLength();
	}

	@Override
	public void read(long offset, ByteBuffer dest) throws IOException {
		// fat32-lib throws EOFException for a read past the end, so it reads only up to the end
		// and the rest is filled with zeros. The Buffer casts keep the calls to methods old
		// Android versions have.
		final int end = dest.limit();
		((Buffer) dest).limit(dest.position() + (int) Math.max(0, Math.min(dest.remaining(), getLength() - offset)));
		file.read(offset, dest);
		((Buffer) dest).limit(end);
		dest.put(new byte[dest.remaining()]);
	}

	@Override
	public void readTo(OutputStream out, long offset, long length) throws IOException {
		FatAccess.readTo(file, device, out, offset, Math.min(length, getLength() - offset));
	}

	@Override
	public void write(long offset, ByteBuffer src, boolean flag) throws IOException {
		file.write(offset, src);
	}

	@Override
	public long getCreated() throws IOException {
		return entry.getCreated();
	}

	@Override
	public long getLastModified() throws IOException {
		return entry.getLastModified();
	}
}
