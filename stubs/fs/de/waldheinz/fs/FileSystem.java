/*
 * Replacement of outside code (own code): the file system interface of the file-system API the app
 * was written against (a changed fat32-lib), with the members the app calls.
 */
package de.waldheinz.fs;

import java.io.IOException;

public interface FileSystem {

	FsDirectory getRoot() throws IOException;

	/**
	 * Free space in 512-byte sectors.
	 */
	long getFreeSpace() throws IOException;

	void flush() throws IOException;

	/**
	 * Reads the volume again into this same object. Directories, entries and files got before
	 * are left stale.
	 */
	void reset() throws IOException;

	/**
	 * The FSInfo free cluster count (bytes 488..491 of the FSInfo sector) as read at mount or at
	 * the last reset; -1 without FSInfo.
	 */
	long getFreeClusterCnt();

	/**
	 * The FSInfo next free cluster (bytes 492..495 of the FSInfo sector) as read at mount or at
	 * the last reset; -1 without FSInfo.
	 */
	long getNextFreeCluster();
}
