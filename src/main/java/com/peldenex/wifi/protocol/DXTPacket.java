/*
 * Defines the shared view of a protocol packet: a replaceable byte buffer, its length, and debug
 * printing.
 */
package com.peldenex.wifi.protocol;

public interface DXTPacket
{
	public void setTag(String aTag);

	public void setByteArray(byte[] aByteArray, int aBytesReceived);

	public byte[] getByteArray();

	public int getLength();

	public void printPacket(boolean aDetailed);
}
