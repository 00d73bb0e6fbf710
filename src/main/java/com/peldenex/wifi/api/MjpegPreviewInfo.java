/*
 * Pairs a preview Bitmap with its frame index, both fixed at construction and only read back
 * afterwards.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

public class MjpegPreviewInfo {
	private Bitmap bmp;
	private int index;

	public MjpegPreviewInfo(Bitmap bmp, int frameIndex) {
		this.bmp = bmp;
		this.index = frameIndex;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public int getIndex() {
		return index;
	}
}
