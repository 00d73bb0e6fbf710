/*
 * Wraps a received data reply without copying it and decodes header fields on demand with Utility.
 * Fields sit at fixed offsets: a 4-byte LBA at 8, a 2-byte count at 12, a 2-byte data offset at
 * 14, a 2-byte data length at 16, and a 4-byte transfer id at 18. isValid checks the protocol
 * header and the minimum received length.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class DataPacket implements DXTPacket
{
	private static final int MINIMUM_PACKET_LENGTH = 42;

	private byte[] mData = null;
	
	private static final int LBA_OFFSET = 8;

	private static final int COUNT_OFFSET = 12;
	
	private static final int DATA_OFFSET_OFFSET = 14;
	
	private static final int DATA_LENGTH_OFFSET = 16;
	
	private static final int TRANSFER_ID_OFFSET = 18;
	
	
	/**
	 * The number of bytes actually received, which can be smaller than the array; the getters do
	 * not check it.
	 */
	private int length;
    
	public DataPacket(byte[] aDataBytes, int aBytesReceived)
	{
		mData = aDataBytes;
        length = aBytesReceived;
	}
	
	@Override
	public void setTag(String aTag)
	{
	}

	@Override
	public void setByteArray(byte[] aByteArray, int aBytesReceived)
	{
		mData = aByteArray;
        length = aBytesReceived;
	}

	@Override
	public byte[] getByteArray()
	{
		return mData;
	}

	@Override
	public int getLength()
	{
		return length;
	}
	
	/**
	 * Checks the received byte count, not the array size, so a large buffer holding a short reply
	 * still fails.
	 */
	public boolean isValid()
	{
		return DXTProtocolAbstraction.isValid(this) && (length >= MINIMUM_PACKET_LENGTH);
	}
	
	/**
	 * Reads whatever bytes are at the offset, so call this only after isValid has passed.
	 */
	public int getLBA()
	{
		return Utility.byteArrayToInt_4(mData, LBA_OFFSET);
	}

	public int getCount()
	{
		return Utility.byteArrayToInt_2(mData, COUNT_OFFSET);
	}
	
	public int getDataOffset()
	{
		return Utility.byteArrayToInt_2(mData, DATA_OFFSET_OFFSET);
	}
	
	public int getDataLength()
	{
		return Utility.byteArrayToInt_2(mData, DATA_LENGTH_OFFSET);
	}
	
	public int getTransferID()
	{
		return Utility.byteArrayToInt_4(mData, TRANSFER_ID_OFFSET);
	}

	@Override
	public void printPacket(boolean aDetailed)
	{
		// When aDetailed is false, nothing is printed.
		if (aDetailed)
		{
			// Details for developers
			
			DXTdebug.debug_trace("KTC: DataPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + length);
			DXTdebug.debug_trace("KTC:\tLBA:" + getLBA());
			DXTdebug.debug_trace("KTC:\tCount:" + getCount());
			DXTdebug.debug_trace("KTC:\tDataOffset:" + getDataOffset());
			DXTdebug.debug_trace("KTC:\tDataLength:" + getDataLength());
			DXTdebug.debug_trace("KTC:\tTransferID:" + getTransferID());

			DXTdebug.debug_trace("KTC: *********************");
		}
	}

}
