/*
 * Own code, part of the replacement of the app's file-system API: an FsDirectoryEntry over an entry
 * of the relocated fat32-lib 0.6.5. It also holds the video time, which is not stored on disk.
 */
package de.waldheinz.fs.fat;

import de.waldheinz.fat32lib.fat.FatAccess;
import de.waldheinz.fat32lib.fat.FatLfnDirectoryEntry;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;

final class FatEntry implements FsDirectoryEntry {

	private final FatFileSystem fs;
	private FatLfnDirectoryEntry entry;
	private FatDirectory directory;
	private FatFile file;
	private int videoTime;

	FatEntry(FatFileSystem fs, FatLfnDirectoryEntry entry) {
		this.fs = fs;
		this.entry = entry;
	}

	/**
	 * Takes the entry as the file system reads it now, with its directory or file if the app
	 * holds them.
	 */
	synchronized void reset(FatLfnDirectoryEntry now) throws IOException {
		entry = now;
		if (directory != null && now.isDirectory()) {
			directory.reset(now.getDirectory());
		}
		if (file != null && now.isFile()) {
			file.reset(now.getFile());
		}
	}

	@Override
	public String getName() {
		return entry.getName();
	}

	@Override
	public boolean isDirectory() {
		return entry.isDirectory();
	}

	@Override
	public boolean isFile() {
		return entry.isFile();
	}

	@Override
	public synchronized FsDirectory getDirectory() throws IOException {
		if (directory == null) {
			directory = new FatDirectory(fs, entry.getDirectory());
		}
		return directory;
	}

	@Override
	public synchronized FsFile getFile() throws IOException {
		if (file == null) {
			file = new FatFile(fs.device, this, entry.getFile());
		}
		return file;
	}

	@Override
	public long getLastModified() throws IOException {
		return entry.getLastModified();
	}

	@Override
	public long getCreated() throws IOException {
		return entry.getCreated();
	}

	@Override
	public long getStartCluster() {
		return FatAccess.getStartCluster(entry);
	}

	@Override
	public int getVideoTime() {
		return videoTime;
	}

	@Override
	public void setVideoTime(int seconds) {
		videoTime = seconds;
	}
}
