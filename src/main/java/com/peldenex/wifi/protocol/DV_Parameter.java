/*
 * Builds a 52-byte set-parameter request. The constructor writes the tag and send direction, then
 * the command code. From offset 8 it writes the function, a fixed 0x51, a zero, the parameter id,
 * and the high and low value bytes.
 */
package com.peldenex.wifi.protocol;

public class DV_Parameter implements DXTPacket
{
	private static final int PACKET_LENGTH = 52;
	private static final int FUNC_OFFSET = 8;
	
	private byte[] mData = null;

	public DV_Parameter(int func, int id, int value_h, int value_l)
	{
		mData = new byte[PACKET_LENGTH];
		
		DXTProtocolAbstraction.prepareSendPacket(this);
		
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_DV_SET_PARAMETER);
		
		// Each int keeps only its low byte; for example, value_l 300 (0x12C) is sent as 44 (0x2C).
		mData[FUNC_OFFSET] = (byte)func; 
		mData[FUNC_OFFSET+1] = 0x51;
		mData[FUNC_OFFSET+2] = 0;
		mData[FUNC_OFFSET+3] = (byte)id;
		mData[FUNC_OFFSET+4] = (byte)value_h;
		mData[FUNC_OFFSET+5] = (byte)value_l;
		
	}

	@Override
	public void setTag(String aTag)
	{
	}

	@Override
	public void setByteArray(byte[] aByteArray, int aBytesReceived)
	{
		mData = aByteArray;
	}

	@Override
	public byte[] getByteArray()
	{
		return mData;
	}

	@Override
	public int getLength()
	{
		return mData.length;
	}

	@Override
	public void printPacket(boolean aDetailed)
	{
	}
}
