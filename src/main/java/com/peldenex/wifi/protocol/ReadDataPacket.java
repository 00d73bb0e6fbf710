/*
 * Builds a 52-byte read request and keeps its fields in step with the buffer: start block at bytes
 * 8 to 11, sector count at 12 to 13 and transfer id at 48 to 51, all big-endian. Each setter
 * updates the cached value and then rewrites its bytes, and setByteArray reads them back from a
 * new buffer. setMaxLBA must come before setLBA, because max_lba starts at 0 and any larger block
 * is refused.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class ReadDataPacket implements DXTPacket {
	
	private static final int TOTAL_XFER_COUNT_OFFSET = 8+4;
	private static final int TRANSFER_ID_OFFSET = 8 + 4 + 2 + 2 + 4 + 20 + 8 ;
	private static final int START_LBA_OFFSET = 8;
	private static final int PACKET_LENGTH = 8 + 4 + 2 + 2 + 4 + 20 + 8 + 4;
	private int transferID = 1;
	private byte[] mData = null;
	private long lba = 0;
	private long max_lba = 0;
	private int sectors = 1;
	private boolean isFragmentMode;

	public ReadDataPacket(boolean isFragmentMode){
		this.isFragmentMode = isFragmentMode;
		mData = new byte[PACKET_LENGTH];
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_READ_DATA);
		// Writes the defaults (block 0, one sector, transfer id 1) into the fresh buffer.
		resetLBAFields();
		resetSecotrsFields();
		resetTansferIDFields();
	}
	
	public void setTag(String tag) {
	}

	public void setByteArray(byte[] aByteArray, int length) {
		mData = aByteArray;
		lba = Utility.byteArrayToInt_4(mData, START_LBA_OFFSET);
		sectors = Utility.byteArrayToInt_2(mData, TOTAL_XFER_COUNT_OFFSET);
		transferID = Utility.byteArrayToInt_4(mData, TRANSFER_ID_OFFSET);
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return mData.length;
	}

	public void setLBA(long lba){
		// A block past the maximum is only printed; lba and the buffer keep their previous value.
		if(lba > max_lba){
			System.out.println("Trace: lba="+lba);
		}else{
			this.lba = lba;
			resetLBAFields();
		}
	}

	public void setMaxLBA(long lba){
		max_lba = lba;
	}
	
	public void resetLBAFields(){
		Utility.intToByteArray_4(lba, this.mData, START_LBA_OFFSET);
	}
	
	public void setSecotrs(int sectors){
		// Clamps the count so the read ends at max_lba. With lba 90 and a maximum of 100, a count
		// of 20 becomes 11, while 10 stays 10.
		this.sectors = (lba+sectors > max_lba) ? (int)(max_lba-lba+1) : sectors;
		resetSecotrsFields();
	}
	
	public void resetSecotrsFields(){
		Utility.intToByteArray_2(sectors, this.mData, TOTAL_XFER_COUNT_OFFSET);
	}
		
	public int getSectors(){
		return sectors;
	}
	
	public void setTransferID(int transferID){
		this.transferID = transferID;
		resetTansferIDFields();
	}
	
	private void resetTansferIDFields(){
		Utility.intToByteArray_4(transferID, this.mData, TRANSFER_ID_OFFSET);
	}
	
	public void incrementTransferID(){
		transferID++;
		// Wraps within 16 bits, so 65535 steps to 0.
		transferID %= 65536;
		resetTansferIDFields();
	}
	
	public long getLBA(){
		return lba;
	}
	
	public int getTransferID(){
		return transferID;
	}
	
	public synchronized void printPacket(boolean detail) {
		if (detail) {
			DXTdebug.debug_trace("KTC: ReadDataPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + getLength());
			DXTdebug.debug_trace("KTC:\tLBA:" + lba);
			DXTdebug.debug_trace("KTC:\tCount:" + sectors);
			DXTdebug.debug_trace("KTC:\tTransferID:" + getTransferID());
			DXTdebug.debug_trace("KTC: *********************");
		}
	}

	

}
