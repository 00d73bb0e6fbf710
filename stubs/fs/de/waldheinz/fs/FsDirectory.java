/*
 * Replacement of outside code (own code): the directory interface of the file-system API the app
 * was written against (a changed fat32-lib), with the members the app calls.
 */
package de.waldheinz.fs;

import java.io.IOException;

/**
 * Iterates the entries in their order on disk, "." and ".." included.
 */
public interface FsDirectory extends Iterable<FsDirectoryEntry> {

	/**
	 * The name is matched ignoring case; null when there is no such entry.
	 */
	FsDirectoryEntry getEntry(String name) throws IOException;

	FsDirectoryEntry addFile(String name) throws IOException;

	FsDirectoryEntry addDirectory(String name) throws IOException;

	void remove(String name) throws IOException;

	void flush() throws IOException;
}
