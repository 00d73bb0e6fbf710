/*
 * Builds a 48-byte request to change the WiFi operating mode. When connecting to an access point,
 * bytes 8 and 9 carry a marker and byte 10 carries the access point index; otherwise those bytes
 * stay zero. The shared helpers then add the send header and the mode-change command code.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class SwapWiFiOPModePacket implements DXTPacket {
	private static final int PACKET_LENGTH = 48;
	private static final int MODE_OFFSET = 8;
	private static final int MODE_INDEX_OFFSET = 10;
	private byte[] mData = null;

	public SwapWiFiOPModePacket(boolean connectToMyAP, int connectToMyApIdx) {
		mData = new byte[PACKET_LENGTH];
		if (connectToMyAP) {
			// "AP" mode marker followed by the access point index
			mData[MODE_OFFSET] = 0x41;
			mData[MODE_OFFSET + 1] = 0x50;
			// Only the low 8 bits of the index are kept, so 258 is sent as 2.
			mData[MODE_INDEX_OFFSET] = (byte) connectToMyApIdx;
		}
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_ONLINE_WIFI_MODE_CHANGE);
	}

	public void setTag(String tag) {
	}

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
			DXTdebug.debug_trace("KTC: SwapWiFiOPModePacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + getLength());
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: SwapWiFiOPModePacket");
		}
	}

}
