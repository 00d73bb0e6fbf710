/*
 * Replacement of outside code (own code): the file interface of the file-system API the app was
 * written against (a changed fat32-lib), with the members the app calls.
 */
package de.waldheinz.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface FsFile {

	long getLength();

	/**
	 * Fills dest from offset on. Bytes past the end of the file read as zeros.
	 */
	void read(long offset, ByteBuffer dest) throws IOException;

	/**
	 * Copies up to length bytes from offset on to out, stopping at the end of the file, through
	 * BlockDevice.readTo.
	 */
	void readTo(OutputStream out, long offset, long length) throws IOException;

	/**
	 * Writes src at offset, growing the file as needed. A full volume gives an IOException whose
	 * message starts with "FAT Full". The flag has no effect.
	 */
	void write(long offset, ByteBuffer src, boolean flag) throws IOException;

	/**
	 * Milliseconds since the epoch, from the file's directory entry.
	 */
	long getCreated() throws IOException;

	/**
	 * Milliseconds since the epoch, from the file's directory entry.
	 */
	long getLastModified() throws IOException;
}
