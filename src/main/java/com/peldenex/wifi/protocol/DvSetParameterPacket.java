/*
 * Wraps a parameter-set reply, reading the function code at byte 8 and the status at byte 9 once,
 * at construction. getStatus is true when that status byte is 0.
 */
package com.peldenex.wifi.protocol;

public class DvSetParameterPacket implements DXTPacket {
	private static final int STATUS_OFFSET = 9;
	private static final int FUNC_OFFSET = 8;
	
	private byte[] mData = null;
	private int length;
	private int status;
	private int func;

	public DvSetParameterPacket(byte[] aByteArray, int length) {
		mData = aByteArray;
		this.length = length;
		
		status = mData[STATUS_OFFSET];
		func = mData[FUNC_OFFSET];
	}

	public void setTag(String tag) {
	}

	/**
	 * Replaces only the buffer and length; status and func keep the values the constructor read.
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

	public void printPacket(boolean detail) {
	}
	
	public boolean isValid(){
		return DXTProtocolAbstraction.isValid(this);
	}
	
	public boolean getStatus(){
		return (status == 0);
	}
	public int getFunc(){
		return this.func;
	}
}
