/*
 * Builds a fixed 48-byte outgoing query. The buffer is allocated first, and then the shared
 * protocol helpers fill in the send header and the WiFi-info query command code.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class QueryWiFiInfoPacket implements DXTPacket {

	private static final int PACKET_LENGTH = 48;
	private byte[] mData = null;

	public QueryWiFiInfoPacket(){
		mData = new byte[PACKET_LENGTH];
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_QUERY_WIFI_INFO);
	}
	
	public void setTag(String tag) {
	}

	/**
	 * The length argument is ignored; getLength reports the new array's size.
	 */
	public void setByteArray(byte[] aByteArray, int length) {
		mData = aByteArray;
	}

	public byte[] getByteArray() {
		return mData;
	}

	public int getLength() {
		return mData.length;
	}

	public synchronized void printPacket(boolean detail) {
		if (detail) {
			DXTdebug.debug_trace("KTC: QueryWiFiInfoPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + getLength());
			DXTdebug.debug_trace("KTC: *********************");
		} else {
				DXTdebug.debug_trace("KTC: QueryWiFiInfoPacket");
		}
	}
	
}
