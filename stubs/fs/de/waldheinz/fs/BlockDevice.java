/*
 * Replacement of outside code (own code): the block device interface of the file-system API the
 * app was written against (a changed fat32-lib). It is fat32-lib 0.6.5's BlockDevice plus readTo.
 */
package de.waldheinz.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface BlockDevice {

	long getSize() throws IOException;

	void read(long devOffset, ByteBuffer dest) throws IOException;

	/**
	 * Copies length bytes from devOffset on to out. FsFile.readTo calls it once per contiguous
	 * cluster run.
	 */
	void readTo(OutputStream out, long devOffset, long length) throws IOException;

	void write(long devOffset, ByteBuffer src) throws IOException;

	void flush() throws IOException;

	int getSectorSize() throws IOException;

	void close() throws IOException;

	boolean isClosed();

	boolean isReadOnly();
}
