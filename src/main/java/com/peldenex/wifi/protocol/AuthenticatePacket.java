/*
 * Builds a fixed 48-byte login request that checks a username and password. The constructor has
 * DXTProtocolAbstraction write the protocol tag, the send direction, and each credential with its
 * length byte, then stamps the password-check command code. After a reply is stored with
 * setByteArray, getLength reports the new array's size.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class AuthenticatePacket implements DXTPacket
{
	
	private static final int PACKET_LENGTH = 48;
	
	private byte[] mData = null;

	public AuthenticatePacket(String username, String password)
	{	
		mData = new byte[PACKET_LENGTH];
		
		// The username is copied to offset 16 and the password to offset 32, so each must fit in
		// 16 bytes of this 48-byte buffer.
		DXTProtocolAbstraction.prepareAuthenticatePacket(this, username, password);
		
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_GET_PASSWORD_TYPE);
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
	public synchronized void printPacket(boolean aDetailed)
	{
		if (aDetailed)
		{
			// Details for developers
			
			DXTdebug.debug_trace("KTC: AuthenticatePacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + getLength());		
			DXTdebug.debug_trace("KTC: *********************");
		}
		else
		{
			DXTdebug.debug_trace("KTC: AuthenticatePacket");
		}
	}	

}
