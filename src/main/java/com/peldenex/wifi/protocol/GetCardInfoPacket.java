/*
 * Builds an outgoing packet whose whole content is the bytes of a text tag, "CAM" unless setTag
 * replaces it. Its length is the byte count of whatever array it currently holds.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class GetCardInfoPacket implements DXTPacket {

	private static final String KTC_TAG = "CAM";
	private byte[] mData = null;

	public GetCardInfoPacket(){
		this.mData = KTC_TAG.getBytes();
	}
	
	public final void setTag(String tag) {
		// getBytes encodes with the platform default charset.
		mData = tag.getBytes();
	}

	public final void setByteArray(byte[] aByteArray, int length) {
		mData = aByteArray;
	}

	public final byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return mData.length;
	}

	public void printPacket(boolean detail) {
		DXTdebug.debug_trace("KTC:GetCardInfoPacket:");
		DXTdebug.debug_trace("KTC:*********************");
		DXTdebug.debug_trace("KTC:\tLength:" + mData.length);
		DXTdebug.debug_trace("KTC:*********************");
	}
	
}
