/*
 * Decodes the reply to a written-check request. Four 2-byte fields are read once in the
 * constructor: transfer ID at 8, retry index at 10, successful transfer count at 12 and write
 * enable at 14. This is the same layout WriteDataAckPacket reads.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStatusResponsePacket implements DXTPacket {
	private static final int TRANSID_OFFSET = 8;
	private static final int RETRY_INDEX_OFFSET = 10;
	private static final int SUCCESS_XFER_CNT_OFFSET = RETRY_INDEX_OFFSET + 2;
	private static final int WRITEENABLE_OFFSET = RETRY_INDEX_OFFSET + 4;
	private static final int PACKET_LENGTH = WRITEENABLE_OFFSET + 2 ;

	private  byte[] mData = null;
	private int length;
	private int retryIndex;
	private int writtenIndex;
	private int writeEnable;
	private int transID;

	public WriteDataStatusResponsePacket(byte[] data, int len) {

		mData = data;
		length = len;

		// Decoded in this order; if a read throws, the exception is printed and that field and
		// every later one stay 0, with transID read last.
		try {
			retryIndex = Utility.byteArrayToInt_2(mData, RETRY_INDEX_OFFSET);
			writtenIndex = Utility.byteArrayToInt_2(mData, SUCCESS_XFER_CNT_OFFSET);
			writeEnable = Utility.byteArrayToInt_2(mData, WRITEENABLE_OFFSET);
			transID = Utility.byteArrayToInt_2(mData, TRANSID_OFFSET);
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
	
	public int getTransID(){
		return transID;
	}
}
