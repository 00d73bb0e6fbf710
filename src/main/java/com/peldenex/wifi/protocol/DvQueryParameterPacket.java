/*
 * Parses a parameter-query reply held in a byte buffer: function code at byte 8, status at byte 9,
 * element count at byte 11, and element records from byte 12. Parsing happens once, in the
 * constructor, and only when the function is 1 and the status is 0. Each record becomes an
 * ElemIdInfo in the list that getIdInfo returns.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

public class DvQueryParameterPacket implements DXTPacket {
	private static final int STATUS_OFFSET = 9;
	private static final int FUNC_OFFSET = 8;
	private static final int ELEM_LEN_OFFSET = 10;
	private static final int ELEM_CNT_OFFSET = 11;
	private static final int ELEM_INF_OFFSET = 12;
	
	private byte[] mData = null;
	private int length;
	private int status;
	private int func;
	private int elemCnt;
	private int offset;
	private int idFieldLen;
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();

	public DvQueryParameterPacket(byte[] aByteArray, int length) {
		mData = aByteArray;
		this.length = length;
		
		DXTdebug.debug_JpegSize("receive DV query Data: " + DXTdebug.byteToHexString(mData, 0, 64));
		status = mData[STATUS_OFFSET];
		func = mData[FUNC_OFFSET];
		offset = ELEM_INF_OFFSET;
		
		// Reads stay below both the stated length and the array size. Bytes 8 and 9 are read
		// before this check, so the buffer needs at least 10 bytes.
		int limit = Math.min(length, mData.length);
		if (func == 1 && status == 0 && limit > ELEM_CNT_OFFSET) {
			elemCnt = mData[ELEM_CNT_OFFSET];
			for(int idx = 0; idx < elemCnt; idx++){
				if (offset < 0 || offset + 2 > limit)
					break;
				idFieldLen = mData[offset+1];
				if (idFieldLen < 0 || offset + 2 + Math.max(idFieldLen, 1) > limit)
					break;
				ElemIdInfo elemIdInfo = null;
				// Each record is an id, a value length and then the value. For example, 05 02 01
				// F4 at byte 12 gives id 5, hi 1 and lo 0xF4, and moves the offset to 16. Any
				// other length, including 0, takes one value byte as lo with hi 0, and the check
				// above still requires that byte.
				if(idFieldLen == 2)
					elemIdInfo = new ElemIdInfo(mData[offset] & 0xff, mData[offset+2], mData[offset+3]);
				else
					elemIdInfo = new ElemIdInfo(mData[offset] & 0xff, 0, mData[offset+2]);
				
				parameterInfoArray.add(elemIdInfo);
				offset += idFieldLen + 2;
			}
			// If a bound check ends the loop early, the count from getIdCnt drops to the number of
			// records actually parsed.
			if (parameterInfoArray.size() < elemCnt)
				elemCnt = parameterInfoArray.size();
		}
	}

	public void setTag(String tag) {
	}

	public void setByteArray(byte[] aByteArray, int length) {
		mData = aByteArray;
		this.length = length;
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return length;
	}

	public void printPacket(boolean detail) {
	}
	
	public boolean getStatus(){
		return (status == 0);
	}
	
	public int getIdCnt(){
		return elemCnt;
	}
	
	public ArrayList<ElemIdInfo> getIdInfo(){
		return parameterInfoArray;
	}
	
	public boolean isValid(){
		return DXTProtocolAbstraction.isValid(this);
	}

}
