/*
 * Carries one frame bitmap with a resolution value, plus an index the caller sets separately; the
 * no-argument constructor leaves the bitmap null and both numbers zero.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

public class MjpegInfo {
	private Bitmap bmp;
	private int resulotion;
	private int idx;

	public MjpegInfo(Bitmap bmp, int resulotion) {
		this.bmp = bmp;
		this.resulotion = resulotion;
	}

	public MjpegInfo() {

	}

	public Bitmap getBmp() {
		return bmp;
	}

	public int getResulotion() {
		return resulotion;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}
	
	public int getIdx(){
		return idx;
	}
}
