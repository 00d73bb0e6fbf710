/*
 * Builds a 512-byte outgoing packet that carries WiFi settings. The shared helpers write the send
 * header and the set-WiFi command code, and setWiFiInfo fills bytes 48 onward from a WiFiInfo.
 * Until setWiFiInfo runs, that payload is all zeros.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class SetWiFiInfoPacket implements DXTPacket {

	private static final int PACKET_LENGTH = 512;
	private static final int WIFI_INFO_OFFSET = 48;
	private byte[] mData = null;

	public SetWiFiInfoPacket() {
		mData = new byte[PACKET_LENGTH];
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_SET_WIFI_INFO);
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
			DXTdebug.debug_trace("KTC: SetWiFiInfoPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + getLength());
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: SetWiFiInfoPacket");
		}
	}
	
	/**
	 * The info's 464-byte block (512 - 48), taken from its offset in the info's array, is copied
	 * after the first 48 bytes.
	 */
	public void setWiFiInfo(WiFiInfo wifiInfo){
		// arraycopy checks bounds first. If the info holds fewer than 464 bytes past its offset,
		// it throws IndexOutOfBoundsException and leaves this buffer unchanged.
		System.arraycopy(wifiInfo.getData(), wifiInfo.getOffset(), mData, WIFI_INFO_OFFSET, PACKET_LENGTH - WIFI_INFO_OFFSET);
	}
}
