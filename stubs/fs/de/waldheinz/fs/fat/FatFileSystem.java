/*
 * Replacement of outside code (own code): the FAT file system of the file-system API the app was
 * written against (a changed fat32-lib). The FAT work is handed on to fat32-lib 0.6.5, relocated
 * to de.waldheinz.fat32lib (module stubs/fat32-lib).
 */
package de.waldheinz.fs.fat;

import de.waldheinz.fat32lib.fat.FatAccess;
import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FsDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class FatFileSystem implements FileSystem {

	final BlockDevice device;
	private final boolean readOnly;
	private de.waldheinz.fat32lib.fat.FatFileSystem fs;
	private FatDirectory root;
	private long[] fsInfo;

	public FatFileSystem(BlockDevice device, boolean readOnly) throws IOException {
		this.device = device;
		this.readOnly = readOnly;
		reset();
	}

	@Override
	public void reset() throws IOException {
		fs = de.waldheinz.fat32lib.fat.FatFileSystem.read(new Device(), readOnly);
		if (root == null) {
			root = new FatDirectory(this, fs.getRoot());
		} else {
			root.reset(fs.getRoot());
		}
		fsInfo = FatAccess.readFsInfo(fs);
	}

	@Override
	public FsDirectory getRoot() {
		return root;
	}

	@Override
	public long getFreeSpace() {
		return FatAccess.getFreeBytes(fs) / 512;
	}

	@Override
	public void flush() throws IOException {
		fs.flush();
	}

	@Override
	public long getFreeClusterCnt() {
		return fsInfo[0];
	}

	@Override
	public long getNextFreeCluster() {
		return fsInfo[1];
	}

	/**
	 * null when the volume has no label.
	 */
	public String getVolumeLabel() {
		return fs.getVolumeLabel();
	}

	public FatType getFatType() {
		return FatType.valueOf(fs.getFatType().name());
	}

	/**
	 * The app's device as the relocated fat32-lib sees it.
	 */
	private final class Device implements de.waldheinz.fat32lib.BlockDevice {

		@Override
		public long getSize() throws IOException {
			return device.getSize();
		}

		@Override
		public void read(long devOffset, ByteBuffer dest) throws IOException {
			device.read(devOffset, dest);
		}

		@Override
		public void write(long devOffset, ByteBuffer src) throws IOException {
			device.write(devOffset, src);
		}

		@Override
		public void flush() throws IOException {
			device.flush();
		}

		@Override
		public int getSectorSize() throws IOException {
			return device.getSectorSize();
		}

		@Override
		public void close() throws IOException {
			device.close();
		}

		@Override
		public boolean isClosed() {
			return device.isClosed();
		}

		@Override
		public boolean isReadOnly() {
			return device.isReadOnly();
		}
	}
}
