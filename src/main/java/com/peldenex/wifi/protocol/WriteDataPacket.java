/*
 * Builds an outgoing write-data packet: a header whose fields run from byte 8 to byte 24, followed
 * by the bytes remaining in a ByteBuffer. The transfer ID comes from a static counter shared by
 * every instance. Each packet carries the value the counter held when it was built;
 * incrementTransferId affects only packets built afterwards.
 */
package com.peldenex.wifi.protocol;

import java.nio.ByteBuffer;

public class WriteDataPacket implements DXTPacket {	
	/**
	 * Layout: a 4-byte LBA at 8, then 2-byte fields at 12, 14, 16, 18, 20 and 22, ending at 24,
	 * where the payload starts.
	 */
	private static final int START_LBA_OFFSET = 8;
	private static final int TOTAL_XFER_COUNT_OFFSET = START_LBA_OFFSET + 4;
	private static final int DATA_OFFSET_OFFSET = START_LBA_OFFSET + 6;
	private static final int DATA_SIZE_OFFSET = START_LBA_OFFSET + 8;
	private static final int CURRENT_XFER_CNT_OFFSET = START_LBA_OFFSET + 10;
	private static final int TRANSFER_ID_OFFSET = START_LBA_OFFSET + 12;
	private static final int OFFSET_OF_SECTOR_OFFSET = START_LBA_OFFSET + 14;
	private static final int BASE_PACKET_LENGTH = OFFSET_OF_SECTOR_OFFSET + 2;
	private static int transferID = 0;
	
	private  byte[] mData = null;
	
	/**
	 * Example: a buffer with 512 bytes remaining gives a 536-byte packet whose data offset field
	 * is 24 and data size field is 512.
	 */
	public WriteDataPacket(ByteBuffer buffer,long lba, int totalCount, int current,int offsetOfSector) {
		int data_size = buffer.remaining();
		int length = BASE_PACKET_LENGTH + data_size;
		
		mData = new byte[length];
		
		Utility.intToByteArray_4(lba, mData, START_LBA_OFFSET);
		Utility.intToByteArray_2(totalCount, mData, TOTAL_XFER_COUNT_OFFSET);
		Utility.intToByteArray_2(BASE_PACKET_LENGTH, mData, DATA_OFFSET_OFFSET);
		Utility.intToByteArray_2(data_size, mData, DATA_SIZE_OFFSET);
		Utility.intToByteArray_2(current, mData, CURRENT_XFER_CNT_OFFSET);
		Utility.intToByteArray_2(transferID, mData, TRANSFER_ID_OFFSET);
		Utility.intToByteArray_2(offsetOfSector, mData, OFFSET_OF_SECTOR_OFFSET);
		
		// Reads directly from the backing array at arrayOffset + position, so array() throws for a
		// buffer without an accessible array. The buffer's position is left unchanged.
		System.arraycopy(buffer.array(), buffer.arrayOffset() + buffer.position(), mData, BASE_PACKET_LENGTH, data_size);
		
		// Runs after the header fields are written. This is the variant without authentication,
		// which WriteDataStartPacket does not use; the command code is set last.
		DXTProtocolAbstraction.prepareSendPacketWithoutAuthentication(this);
		DXTProtocolAbstraction.setComandCode(this,DXTProtocolAbstraction.CMD_WRITE_DATA);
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
	
	/**
	 * Changes the ID only for packets constructed after the call.
	 */
	public static void incrementTransferId(){
		transferID++;
	}

	public static int getTransId(){
		return transferID;
	}
}
