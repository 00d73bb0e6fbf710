/*
 * Wraps a received recorder data reply without copying it and decodes header fields on demand. It
 * holds a 4-byte total length at 8, 2-byte count, data offset and data length at 12, 14 and 16,
 * and a status byte at 18. A battery byte sits at 19 and a 4-byte transfer id at 20. The minimum
 * length of 24 is exactly where the transfer id ends (20 + 4).
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class DvDataPacket implements DXTPacket
{
	private static final int MINIMUM_PACKET_LENGTH = 24;

	private byte[] mData = null;
	

	private static final int TOTALLEN_OFFSET = 8;

	private static final int COUNT_OFFSET = 12;
	
	private static final int DATA_OFFSET_OFFSET = 14;
	
	private static final int DATA_LENGTH_OFFSET = 16;
	
	/** Low nibble: battery charger state, high nibble: record mode */
	private static final int BATTERY_CHARGER_OFFSET = 18;
	
	private static final int BATTERY_STATUS_OFFSET = 19;
	
	private static final int TRANSFER_ID_OFFSET= 20;
	
	/**
	 * The number of bytes actually received, which isValid compares against 24.
	 */
	private int length;
    
	public DvDataPacket(byte[] aDataBytes, int aBytesReceived)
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
	 * Call this before the getters, which index the array directly.
	 */
	public boolean isValid()
	{
		return DXTProtocolAbstraction.isValid(this) && (length >= MINIMUM_PACKET_LENGTH);
	}
	
	public int getTotalLen()
	{
		return Utility.byteArrayToInt_4(mData, TOTALLEN_OFFSET);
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
	public int getBatteryCharger()
	{
		// Example: status byte 0x35 gives charger state 5, and getRecordMode returns 3.
		return mData[BATTERY_CHARGER_OFFSET]&0x0f;
	}
	
	public int getBatteryStatus()
	{
		// Returns the raw signed byte, so values above 127 come out negative; for example, 0xC8
		// gives -56.
		return mData[BATTERY_STATUS_OFFSET];
	}
	
	public int getRecordMode()
	{
		// The mask and shift keep only the high nibble, giving a value from 0 to 15.
		int result = (mData[BATTERY_CHARGER_OFFSET] & 0xF0);
		
		return (result >> 4);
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
			DXTdebug.debug_trace("KTC:\tLBA:" + getTotalLen());
			DXTdebug.debug_trace("KTC:\tCount:" + getCount());
			DXTdebug.debug_trace("KTC:\tDataOffset:" + getDataOffset());
			DXTdebug.debug_trace("KTC:\tDataLength:" + getDataLength());
			DXTdebug.debug_trace("KTC:\tTransferID:" + getTransferID());

			DXTdebug.debug_trace("KTC: *********************");
		}
	}

}
