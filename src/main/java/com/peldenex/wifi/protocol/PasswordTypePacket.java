/*
 * Wraps a received reply and caches one signed byte at construction: the password type at byte 14.
 * isValid also requires a length of at least 16.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class PasswordTypePacket implements DXTPacket {

	private static final int MINIMUM_PACKET_LENGTH = 16;
	private static final int PASSWORD_TYPE_OFFSET = 14;
	private byte[] mData = null;
	private int length;
	private int passwordType;

	public PasswordTypePacket(byte[] aByteArray, int length) {
		mData = aByteArray;
		this.length = length;
		
		// The value stays -1 if the array has fewer than 15 bytes, because the index error is
		// caught and printed. A stored 0xFF byte also reads as -1.
		this.passwordType = -1;
		try {
			this.passwordType = mData[PASSWORD_TYPE_OFFSET];
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setTag(String tag) {
	}

	/**
	 * The cached password type is not re-read here.
	 */
	public void setByteArray(byte[] aByteArray, int length) {
		mData = aByteArray;
		this.length = length;
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return length;
	}
	
	public boolean isValid(){
		if(DXTProtocolAbstraction.isValid(this)){
			if(length >= MINIMUM_PACKET_LENGTH)
				return true;
		}
		return false;
	}

	public void printPacket(boolean detail) {
		if (detail) {
			DXTdebug.debug_trace("KTC: WiFiInfoPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + length);
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: WiFiInfoPacket");
		}
	}
	
	public int getPasswordType(){
		return this.passwordType;
	}
}
