/*
 * Wraps a received WiFi info packet and decodes its settings block, which starts 14 bytes into the
 * packet. Validity combines DXTProtocolAbstraction.isValid with a minimum reported length.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;

/**
 * The class WiFiInfoPacket wraps/holds the data of a received WiFi info packet
 */
public class WiFiInfoPacket implements DXTPacket{
	private static final int WIFI_INFO_OFFSET = 14;
	/**
	 * 14 header bytes plus the 464-byte settings block gives 478.
	 */
	private static final int MINIMUM_PACKET_LENGTH = 478;
	
	private WiFiInfo wifiInfo;
	private  byte[] mData = null;
	private int length;
	/**
	 * If the array is shorter than 478 bytes, the exception is printed and getWifiInfo returns
	 * null; len plays no part in this check.
	 */
	public WiFiInfoPacket(byte[] data,int len){
		
		mData = data;
		length = len;
		
		try {
			wifiInfo = WiFiInfo.createFromReceivedPacket(mData, WIFI_INFO_OFFSET);
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void setTag(String TAG) {
		
	}

	@Override
	public void setByteArray(byte[] data,int len) {
		// Replaces the bytes and length but keeps the WiFiInfo decoded from the array given to the
		// constructor.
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
		return DXTProtocolAbstraction.isValid(this) && length >= MINIMUM_PACKET_LENGTH;
	}

	public WiFiInfo getWifiInfo(){
		return wifiInfo;
	}
	
	/**
	 * to print out the packet
	 */
	@Override
	public void printPacket(boolean isVerbose){
		if(isVerbose){
			DXTdebug.debug_trace( "KTC: WiFiInfoPacket:");
			DXTdebug.debug_trace( "KTC: *********************");
			DXTdebug.debug_trace( "KTC:\tLength:" + length);
			DXTdebug.debug_trace( "KTC: *********************");
		}else{
			DXTdebug.debug_trace( "KTC: WiFiInfoPacket");
		}
	}
}
