/*
 * Reads a new-data notice from a received buffer: a writing device's IPv4 address at bytes 8 to 11
 * and a 64-bit write start time at bytes 12 to 19. isValid combines the shared protocol check with
 * a minimum length of 20 bytes, which covers every byte the getters read. The getters themselves
 * do no bounds checking.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class NewDataInCardPacket implements DXTPacket {

	private static final int MINIMUM_PACKET_LENGTH = 8 + 8 + 4;
	private static final int IP_OFFSET = 8;
	private static final int WrStartTime_OFFSET = 12;
	private byte[] mData = null;
	private int length;

	public NewDataInCardPacket(byte[] aByteArray, int length) {
		mData = aByteArray;
		this.length = length;
	}

	public void setTag(String tag) {
	}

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

	public String getWriteDeviceIP(){
		String writeDeviceIP = "";
		
		// Each byte is masked to 0..255 before it is printed, so C0 A8 01 0A gives 192.168.1.10.
		writeDeviceIP = String.valueOf(mData[IP_OFFSET] & 0xff);
		writeDeviceIP += ("." + String.valueOf(mData[IP_OFFSET +1] & 0xff));
		writeDeviceIP += ("." + String.valueOf(mData[IP_OFFSET +2] & 0xff));
		writeDeviceIP += ("." + String.valueOf(mData[IP_OFFSET +3] & 0xff));
		return writeDeviceIP;
	}
	
	public long getWrStartTime(){
		long newWrStartTime = 0;
	
		// The time is big-endian, with the first byte most significant. That byte's sign bits fall
		// off the 56-bit shift, and because the masked bytes never overlap, XOR acts as OR.
		newWrStartTime = (long) mData[WrStartTime_OFFSET] << 56;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 1)] & 0xFF) << 48;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 2)] & 0xFF) << 40;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 3)] & 0xFF) << 32;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 4)] & 0xFF) << 24;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 5)] & 0xFF) << 16;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 6)] & 0xFF) << 8;
		newWrStartTime ^= (long) (mData[(WrStartTime_OFFSET + 7)] & 0xFF);
	
		return newWrStartTime;
	}

	public void printPacket(boolean detail) {
		if (detail) {
			DXTdebug.debug_trace("KTC: NewDataPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + length);
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: NewDataPacket");
		}
	}

}
