/*
 * Replacement of outside code (own code): the factory of the file-system API the app was written
 * against (a changed fat32-lib). It mounts FAT12/16/32 only.
 */
package de.waldheinz.fs;

import de.waldheinz.fs.fat.FatFileSystem;

import java.io.IOException;

public final class FileSystemFactory {

	private FileSystemFactory() {
	}

	public static FileSystem create(BlockDevice device, boolean readOnly) throws IOException {
		return new FatFileSystem(device, readOnly);
	}
}
