/*
 * Builds a 52-byte query-parameter request with the tag, send direction and query command code.
 * Six bytes from offset 8 hold the function, a fixed 0x51, the parameter type 0x80 and the id.
 * Both value bytes are always zero whatever value_h and value_l hold.
 */
package com.peldenex.wifi.protocol;

public class DV_QueryParameter implements DXTPacket
{
	private static final int PACKET_LENGTH = 52;
	private static final int FUNC_OFFSET = 8;
	
	private byte[] mData = null;

	public DV_QueryParameter(int func, int id, int value_h, int value_l)
	{
		/*
		 * 		FUNC_SINGLE_QUERY(1)
		 * 		MULTI_SET(5)
		 * 
		 * 		CMD_DV_DATA_PACKET(0x42)
		 * 		CMD_DV_SET_PARAMETER(0x43)
		 * 		CMD_DV_QUERY_PARAMETER(0x44)
		 * 		
		 * 		ID_MAX_RESOLUTION(0x44)
		 * 
		 * */
		
		int parameterType = 0x80;
		// The array is allocated before the protocol helpers run, because they write into it
		// through getByteArray.
		mData = new byte[PACKET_LENGTH];
		
		DXTProtocolAbstraction.prepareSendPacket(this);
		
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_DV_QUERY_PARAMETER);
		
		mData[FUNC_OFFSET] = (byte)func; 
		mData[FUNC_OFFSET+1] = 0x51;
		mData[FUNC_OFFSET+2] = (byte)parameterType;
		mData[FUNC_OFFSET+3] = (byte)id;
		mData[FUNC_OFFSET+4] = 0;
		mData[FUNC_OFFSET+5] = 0;
		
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
