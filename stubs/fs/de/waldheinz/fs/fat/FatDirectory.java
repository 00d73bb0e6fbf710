/*
 * Own code, part of the replacement of the app's file-system API: an FsDirectory over a directory
 * of the relocated fat32-lib 0.6.5. It keeps one FatEntry per entry of fat32-lib, which itself
 * returns the same entry objects each time.
 */
package de.waldheinz.fs.fat;

import de.waldheinz.fat32lib.fat.FatLfnDirectory;
import de.waldheinz.fat32lib.fat.FatLfnDirectoryEntry;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

final class FatDirectory implements FsDirectory {

	private final FatFileSystem fs;
	private FatLfnDirectory dir;
	private final Map<FatLfnDirectoryEntry, FatEntry> entries =
			new IdentityHashMap<FatLfnDirectoryEntry, FatEntry>();

	FatDirectory(FatFileSystem fs, FatLfnDirectory dir) {
		this.fs = fs;
		this.dir = dir;
	}

	/**
	 * Takes the directory as the file system reads it now. The entries that still stand under
	 * the same name keep their FatEntry, so what the app holds stays current.
	 */
	synchronized void reset(FatLfnDirectory now) throws IOException {
		final Map<String, FatEntry> kept = new HashMap<String, FatEntry>();
		for (FatEntry e : entries.values()) {
			kept.put(e.getName(), e);
		}
		entries.clear();
		dir = now;
		for (de.waldheinz.fat32lib.FsDirectoryEntry e : now) {
			final FatEntry old = kept.get(e.getName());
			if (old != null) {
				old.reset((FatLfnDirectoryEntry) e);
				entries.put((FatLfnDirectoryEntry) e, old);
			}
		}
	}

	private synchronized FatEntry wrap(FatLfnDirectoryEntry entry) {
		if (entry == null) {
			return null;
		}
		FatEntry result = entries.get(entry);
		if (result == null) {
			result = new FatEntry(fs, entry);
			entries.put(entry, result);
		}
		return result;
	}

	@Override
	public Iterator<FsDirectoryEntry> iterator() {
		final Iterator<de.waldheinz.fat32lib.FsDirectoryEntry> it = dir.iterator();
		return new Iterator<FsDirectoryEntry>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public FsDirectoryEntry next() {
				return wrap((FatLfnDirectoryEntry) it.next());
			}
		};
	}

	@Override
	public FsDirectoryEntry getEntry(String name) {
		return wrap(dir.getEntry(name));
	}

	@Override
	public FsDirectoryEntry addFile(String name) throws IOException {
		return wrap(dir.addFile(name));
	}

	@Override
	public FsDirectoryEntry addDirectory(String name) throws IOException {
		return wrap(dir.addDirectory(name));
	}

	@Override
	public void remove(String name) throws IOException {
		dir.remove(name);
	}

	@Override
	public void flush() throws IOException {
		dir.flush();
	}
}
