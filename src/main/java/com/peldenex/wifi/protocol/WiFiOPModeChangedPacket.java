/*
 * Holds a received operation-mode-changed packet as raw bytes plus its reported length, with no
 * decoded fields. Validity needs DXTProtocolAbstraction.isValid and at least 14 bytes.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

/**
 * The class WiFiOPModeChangedPacket wraps/holds the data of a received
 * WiFi operation mode changed packet
 */
public class WiFiOPModeChangedPacket implements DXTPacket{

	private  byte[] mData = null;
	private int length;
	private static final int MINIMUM_PACKET_LENGTH = 14;

	/**
	 * Stores the array reference and length without reading any bytes.
	 */
	public WiFiOPModeChangedPacket(byte[] data,int len){

		mData = data;
		length = len;
	}

	@Override
	public void setTag(String TAG) {

	}

	@Override
	public void setByteArray(byte[] data,int len) {
		// Replaces both values, so later isValid calls check the new length.
		mData = data;
		length = len;
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return length;
	}

	public boolean isValid(){
		// Compares the reported length, not the array size, against the minimum.
		return DXTProtocolAbstraction.isValid(this) && length >= MINIMUM_PACKET_LENGTH;
	}

	/**
	 * to print out the packet
	 */
	@Override
	public void printPacket(boolean isVerbose){
		if(isVerbose){
			DXTdebug.debug_trace( "KTC: WiFiOPModeChangedPacket:");
			DXTdebug.debug_trace( "KTC: *********************");
			DXTdebug.debug_trace( "KTC:\tLength:" + length);
			DXTdebug.debug_trace( "KTC: *********************");
		}else{
			DXTdebug.debug_trace( "KTC: WiFiOPModeChangedPacket");
		}
	}
}
