/*
 * Decodes the reply to a write-stop request: the 2-byte value at byte 12 is read once, and zero
 * means the write completed.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStopAckPacket implements DXTPacket {
	private static final int COMPLETED_FLAG_OFFSET = 12;
	private static final int PACKET_LENGTH = COMPLETED_FLAG_OFFSET + 2;

	private byte[] mData = null;
	private int length;

	private boolean writeCompleted;

	public WriteDataStopAckPacket(byte[] data,int len) {

		mData = data;
		length = len;

		try {
			// If the read throws, the exception is printed and writeCompleted stays false.
			writeCompleted = Utility.byteArrayToInt_2(mData, COMPLETED_FLAG_OFFSET) == 0;
		} catch (Exception e) {

			e.printStackTrace();
		}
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

		return length;
	}

	@Override
	public void printPacket(boolean isVerbose) {

	}
	
	public boolean isWriteCompleted() {
		return writeCompleted;
	}
	
	public boolean isValid(){
		// Needs a reported length of at least 14, covering the flag at bytes 12–13.
		return DXTProtocolAbstraction.isValid(this) && length >= PACKET_LENGTH;
	}
}
