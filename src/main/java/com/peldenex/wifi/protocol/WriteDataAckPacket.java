/*
 * Decodes a write-data acknowledgement. Four 2-byte fields at bytes 8, 10, 12 and 14 (transfer ID,
 * retry index, successful transfer count, write enable) are read once in the constructor and
 * exposed through getters. setByteArray does nothing, so the packet keeps the array it was built
 * with.
 */
package com.peldenex.wifi.protocol;

public class WriteDataAckPacket implements DXTPacket {
	private static final int TRANSID_OFFSET = 8;
	private static final int RETRY_INDEX_OFFSET = TRANSID_OFFSET + 2;
	private static final int SUCCESS_XFER_CNT_OFFSET = TRANSID_OFFSET + 4;
	private static final int WRITE_ENABLE_OFFSET = TRANSID_OFFSET + 6;
	private static final int PACKET_LENGTH = WRITE_ENABLE_OFFSET + 2 ;

	private  byte[] mData = null;
	private int length;
	private int writtenIndex;
	private int transID;
	private int retryIndex;
	private int writeEnable;

	public WriteDataAckPacket(byte[] data, int len) {

		mData = data;
		length = len;
		
		// Fields are decoded in this order; if a read throws, the exception is printed and that
		// field and every later one stay 0.
		try {
			retryIndex = Utility.byteArrayToInt_2(mData, RETRY_INDEX_OFFSET);
			writtenIndex = Utility.byteArrayToInt_2(mData, SUCCESS_XFER_CNT_OFFSET);
			transID = Utility.byteArrayToInt_2(mData, TRANSID_OFFSET);
			writeEnable = Utility.byteArrayToInt_2(mData, WRITE_ENABLE_OFFSET);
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

	public int getRetryIndex() {
		return retryIndex;
	}

	public int getWrittenIndex() {
		return writtenIndex;
	}
	
	public int getWriteEnabled(){
		return writeEnable;
	}

	public int getTransID() {
		return transID;
	}
}
