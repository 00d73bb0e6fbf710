/*
 * Stand-in for outside code (own code): the exFAT entry point of the file-system API the app was
 * written against (a changed fat32-lib). No served package reads exFAT, so this reads nothing and
 * always returns null; the app then reports its "unformatted SD card" error (101).
 */
package de.waldheinz.fs.exfat;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FileSystem;

public final class ExFatFileSystem {

	private ExFatFileSystem() {
	}

	/**
	 * Always null: exFAT is not read.
	 */
	public static FileSystem read(BlockDevice device, boolean readOnly) {
		return null;
	}
}
