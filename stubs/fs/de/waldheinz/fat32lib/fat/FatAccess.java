/*
 * Own code, not part of fat32-lib: placed in the package of the relocated fat32-lib 0.6.5 so that
 * the app's file-system API in stubs/fs (de.waldheinz.fs.fat) can use its package-private parts.
 */
package de.waldheinz.fat32lib.fat;

import de.waldheinz.fs.BlockDevice;

import java.io.IOException;
import java.io.OutputStream;

public final class FatAccess {

	private FatAccess() {
	}

	public static long getStartCluster(FatLfnDirectoryEntry entry) {
		return entry.realEntry.getStartCluster();
	}

	/**
	 * Free bytes as counted in the FAT held in memory.
	 */
	public static long getFreeBytes(FatFileSystem fs) {
		return (long) fs.getFat().getFreeClusterCount() * fs.getBootSector().getBytesPerCluster();
	}

	/**
	 * Reads the FSInfo sector again and returns its free cluster count and last allocated
	 * cluster; {-1, -1} on FAT12/16, which have none.
	 */
	public static long[] readFsInfo(FatFileSystem fs) throws IOException {
		if (fs.getFatType() != FatType.FAT32) {
			return new long[] {-1, -1};
		}
		final FsInfoSector fsi = FsInfoSector.read((Fat32BootSector) fs.getBootSector());
		return new long[] {fsi.getFreeClusterCount(), fsi.getLastAllocatedCluster()};
	}

	/**
	 * Copies length bytes of the file from offset on to out, making one device.readTo call per
	 * run of consecutive clusters. The range must lie inside the file; nothing is copied for
	 * length <= 0.
	 */
	public static void readTo(FatFile file, BlockDevice device, OutputStream out, long offset, long length)
			throws IOException {
		if (length <= 0) {
			return;
		}
		final ClusterChain chain = file.getChain();
		final long[] clusters = chain.getFat().getChain(chain.getStartCluster());
		final long clusterSize = chain.getClusterSize();
		final long filesOffset = chain.getFat().getBootSector().getFilesOffset();
		int i = (int) (offset / clusterSize);
		long clusterOffset = offset % clusterSize;
		while (length > 0) {
			int next = i + 1;
			while (next < clusters.length && clusters[next] == clusters[next - 1] + 1) {
				next++;
			}
			final long n = Math.min(length, (next - i) * clusterSize - clusterOffset);
			device.readTo(out, filesOffset + (clusters[i] - Fat.FIRST_CLUSTER) * clusterSize + clusterOffset, n);
			length -= n;
			i = next;
			clusterOffset = 0;
		}
	}
}
