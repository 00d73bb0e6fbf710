/*
 * Replacement of outside code (own code): the directory entry interface of the file-system API the
 * app was written against (a changed fat32-lib), with the members the app calls.
 */
package de.waldheinz.fs;

import java.io.IOException;

/**
 * A directory returns the same entry object for the same name each time, and an entry returns the
 * same FsDirectory or FsFile each time.
 */
public interface FsDirectoryEntry {

	String getName();

	boolean isDirectory();

	boolean isFile();

	FsDirectory getDirectory() throws IOException;

	FsFile getFile() throws IOException;

	/**
	 * Milliseconds since the epoch.
	 */
	long getLastModified() throws IOException;

	/**
	 * Milliseconds since the epoch.
	 */
	long getCreated() throws IOException;

	/**
	 * The first cluster of the entry's data; 0 for an empty file and for ".." pointing at the
	 * root.
	 */
	long getStartCluster();

	/**
	 * A video's length in seconds as set by setVideoTime; it is kept in memory only, and is 0
	 * until set.
	 */
	int getVideoTime();

	void setVideoTime(int seconds);
}
