/*
 * Builds the fixed 48-byte written-check request: a zeroed array prepared by
 * DXTProtocolAbstraction.prepareSendPacket and stamped with CMD_WRITTEN_CHECK, with no fields of
 * its own.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStatusPacket implements DXTPacket {
	private static final int PACKET_LENGTH = 48;
	
	private  byte[] mData = null;

	public WriteDataStatusPacket() {
		mData = new byte[PACKET_LENGTH];
		
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this,DXTProtocolAbstraction.CMD_WRITTEN_CHECK);
	}

	@Override
	public void setTag(String TAG) {
	}

	@Override
	public void setByteArray(byte[] data,int len) {

	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return mData.length;
	}
	
	@Override
	public void printPacket(boolean isVerbose) {

	}
}
