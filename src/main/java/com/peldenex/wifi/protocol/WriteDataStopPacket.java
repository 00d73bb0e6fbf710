/*
 * Builds the 48-byte write-stop request carrying the caller's write start time as 8 bytes at
 * offset 8. The packet is prepared without authentication, as WriteDataPacket is, and then stamped
 * with CMD_WRITE_DATA_STOP.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStopPacket implements DXTPacket {
	private static final int WRSTARTTIME_OFFSET = 8;
	private static final int PACKET_LENGTH = 48;
	
	private  byte[] mData = null;

	public WriteDataStopPacket(long writeStartTime) {
		mData = new byte[PACKET_LENGTH];
		
		// Written before preparation, so the header helpers run on the finished payload.
		Utility.longToByteArray_8(writeStartTime, mData, WRSTARTTIME_OFFSET);
		DXTProtocolAbstraction.prepareSendPacketWithoutAuthentication(this);
		DXTProtocolAbstraction.setComandCode(this,DXTProtocolAbstraction.CMD_WRITE_DATA_STOP);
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
