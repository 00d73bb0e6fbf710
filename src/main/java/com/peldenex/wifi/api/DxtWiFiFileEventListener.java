/*
 * Declares file-level callbacks: a directory found while scanning, loading progress as size and
 * percent, a loaded entry with its Bitmap thumbnail and ByteBuffer content, per-entry errors with
 * code and message, and scan completion.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;

public interface DxtWiFiFileEventListener {
	public void onScanNewFile(FsDirectory dir);
	public void onFileLoading(FsDirectoryEntry entry, int size, float percent);
	public void onFileLoaded(FsDirectoryEntry entry, Bitmap thumb, ByteBuffer bb);
	public void onScanDone();
	public void onFileLoadingError(FsDirectoryEntry entry, int code, String msg);
	public void onFileLoadingThumb();
	public void onGetLongValue(long value);	
	public void onThumbnailImageLoaded(FsDirectoryEntry entry, Bitmap thumb);
}
