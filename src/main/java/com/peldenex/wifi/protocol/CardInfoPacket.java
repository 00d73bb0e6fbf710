/*
 * Parses a card-information reply once, in the constructor, and serves the results through
 * getters. The constructor reads a NUL-terminated firmware version text and splits it into numeric
 * parts. It then reads a length-prefixed subversion and a list of id/length/value elements,
 * turning each into an ElemIdInfo. Every constructor read is bounded by the smaller of the bytes
 * received and the array size. The network getters instead index fixed offsets directly, so
 * callers should check isValid first.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

public class CardInfoPacket implements DXTPacket
{
	
	/**
	 * isValid requires at least this many received bytes; the fixed fields read by the getters end
	 * at offset 41.
	 */
	private static final int MINIMUM_PACKET_LENGTH = 42;
	private static final int SUBVERSION_OFFSET_LEN = 42;
	private static final int SUBVERSION_OFFSET = 43;
	private static final int INTERFACE_OFFSET = 24;
	private static final int IP_OFFSET = 14;
	private static final int APMODE_OFFSET = 41;
	private static final int CAPACITY_OFFSET = 37;
	private static final int FIRMWARE_VERSION_OFFSET = 26;
	private static final int MAC_OFFSET = 18;
	private byte[] mData = null;
	/**
	 * These defaults stay in place for any part the version text lacks or cannot parse, so an
	 * unreadable version counts as major 3.
	 */
	private int majorVersion = 3, minorVersion = 0, minorMinorVersion = 0;
    
    private int length;
   
    private String version;
    private String subVersion; 
    private String productInfo;
    private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
    private int idFieldLen;
    private int elemCnt;
    private int offset;
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private String productName;
    

	
	public CardInfoPacket(byte[] aByteArray, int aBytesReceived)
	{
		
		mData = aByteArray;
        length = aBytesReceived;
        // Bounds every parse step, so a reply shorter than its array never reads stale trailing
        // bytes.
        int limit = Math.min(aBytesReceived, mData.length);
        int i;
       // The version occupies at most 12 bytes from offset 26 and ends early at the first zero
       // byte.
       for(i = 0 ; i < 12 && FIRMWARE_VERSION_OFFSET+i < limit; i++)
        {
        	if (mData[FIRMWARE_VERSION_OFFSET+i] == 0x00)
        		break;
        }
        version = (i > 0) ? new String(mData, FIRMWARE_VERSION_OFFSET, i) : "";
        
        
    	String versionText = version.toLowerCase();
    	// Example: "Ver 4.1.2" is lowercased, loses its first four characters, and splits into
    	// major 4, minor 1, minorMinor 2.
    	if( versionText.indexOf("ver ") != -1 )
    	{
    		versionText = versionText.substring("ver ".length());
    	}
        String[] v = versionText.trim().split("\\.");
    	try 
    	{
			if( v.length > 0 )
			{
				majorVersion = Integer.parseInt(v[0]);
				
				if( v.length > 1 )
				{
					minorVersion = Integer.parseInt(v[1]);
					
					if( v.length > 2 )
					{
						minorMinorVersion = Integer.parseInt(v[2]);
					}
				}
			}
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
        
        // The subversion length is a signed byte at offset 42. A negative length is clamped to 0,
        // and a length past the received data is cut to fit.
        int subVerLen = (SUBVERSION_OFFSET_LEN < limit) ? mData[SUBVERSION_OFFSET_LEN] : 0;
        subVerLen = Math.max(0, Math.min(subVerLen, limit - SUBVERSION_OFFSET));
        subVersion = (subVerLen > 0) ? new String(mData, SUBVERSION_OFFSET, subVerLen) : "";
        offset = subVerLen+SUBVERSION_OFFSET;
    
        // The element count is the second byte after the subversion; the byte just before it is
        // skipped.
        elemCnt = (offset+1 < limit) ? mData[offset+1] : 0;
        boolean create_parking = true;
    
        // Each element is an id byte, a length byte, then that many value bytes, starting two
        // bytes past the subversion.
        offset+=2;
        for(int idx = 0; idx<elemCnt; idx++)
        {
        	if (offset + 1 >= limit)
        		break;
        	idFieldLen = mData[offset+1];
        	// An element other than the product name must carry at least one value byte. A
        	// negative length, or a field that runs past the limit, stops the parse and keeps the
        	// elements read so far.
        	int fieldEnd = offset + 2 + Math.max(idFieldLen, mData[offset] != DXTProtocolAbstraction.ID_PRODUCT_NAME ? 1 : 0);
        	if (idFieldLen < 0 || fieldEnd > limit)
        		break;
        
            if(mData[offset] != DXTProtocolAbstraction.ID_PRODUCT_NAME)
            {
            	if ( mData[offset] == DXTProtocolAbstraction.ID_PARK_MODE )
            	{
            		create_parking = false;
            	}
            	ElemIdInfo elemIdInfo;
            	// A two-byte value is passed in the order read. Any other length passes 0 and only
            	// the first value byte.
            	if(idFieldLen==2)
            	{
            		elemIdInfo = new ElemIdInfo(mData[offset]&0xFF, mData[offset+2],mData[offset+3]);
            		
            	}
            	else
            	{
            		elemIdInfo = new ElemIdInfo(mData[offset]&0xFF, 0,mData[offset+2]); 
            	}
        		parameterInfoArray.add(elemIdInfo);
                
            }
            else
        	{
        		// The product name is stored as a plain element with value 0 for one model string
        		// and 1 for any other.
        		productInfo = new String(mData,offset+2,idFieldLen);

        		int productType = 1;
        		if( productInfo.equals("GPDV6624") )
        			productType = 0;
        		DXTdebug.debug_brian("b1248:"+productType);
        		ElemIdInfo elemIdInfo = new ElemIdInfo(mData[offset]&0xFF, 0,productType); 
        		parameterInfoArray.add(elemIdInfo);
        	}
            // Moves past the id and length bytes plus the value bytes; for example, a 2-byte
            // element advances offset by 4.
            offset += idFieldLen+2;
            
        }
        
        // When the reply has no park-mode element, placeholder park-mode and gravity-sensor
        // elements are added with value 0xFF.
        if( create_parking == true )
        {
        	DXTdebug.debug_brian( "create_parking" );
        	ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_PARK_MODE, 0, 0xFF); 
    		parameterInfoArray.add(elemIdInfo);
    		ElemIdInfo gravitySensorInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_GRAVITY_SENSOR, 0, 0xFF);
    		parameterInfoArray.add(gravitySensorInfo);
        }
        
        // Appends the version element's value; for example, subversion "A1" with a version value
        // of 5 becomes "A1-5".
        for( ElemIdInfo elemIdInf : parameterInfoArray ) 
        {
        	if( elemIdInf.getId() == DXTProtocolAbstraction.ID_VERSION )
        		subVersion = subVersion + "-" + elemIdInf.getLoValue();
        }
        
	}

	@Override
	public void setTag(String aTag)
	{
	}

	@Override
	public final void setByteArray(byte[] aByteArray, int aBytesReceived)
	{
		mData = aByteArray;
        length = aBytesReceived;
	}

	@Override
	public byte[] getByteArray()
	{
		return mData;
	}

	@Override
	public int getLength()
	{
		return length;
	}

	@Override
	public void printPacket(boolean aDetailed)
	{
		DXTdebug.debug_trace("KTC:CardInfoPacket:");
		DXTdebug.debug_trace("KTC:*********************");
		DXTdebug.debug_trace("KTC:\tLength:"+getLength());
		DXTdebug.debug_trace("KTC:\tIP:"+getSDCardIP());
		DXTdebug.debug_trace("KTC:\tMac Address:"+getSDCardMacAddress());
		DXTdebug.debug_trace("KTC:\tInterface:"+getSDCardInterface());
		DXTdebug.debug_trace("KTC:\tFirmware Version:"+getWifiFirmwareVersion());
		DXTdebug.debug_trace("KTC:\tSD Card Capacity:"+getSDCardCapacity());
		DXTdebug.debug_trace("KTC:*********************");
	}
	
	public boolean isValid()
	{
		return DXTProtocolAbstraction.isValid(this) && (length >= MINIMUM_PACKET_LENGTH);
	}
	
	public String getSDCardIP()
	{
		// Each byte is masked to 0–255, so 0xC0 prints as 192 rather than -64.
		String ipAddress = String.valueOf(mData[IP_OFFSET] & 0xFF); 
		ipAddress += "." + String.valueOf(mData[IP_OFFSET+1] & 0xFF);
		ipAddress += "." + String.valueOf(mData[IP_OFFSET+2] & 0xFF);
		ipAddress += "." + String.valueOf(mData[IP_OFFSET+3] & 0xFF);
		
		return ipAddress;
	}
	
	public String getSDCardMacAddress()
	{
		
		// Six bytes give 12 hex digits and 5 colons, for example "00:1A:2B:3C:4D:5E".
		char[] hexChars = new char[6 * 2 + 5];
	    for ( int j = 0; j < 6; j++ ) {
	        int v = mData[j+MAC_OFFSET] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        if(j != 5)
	        	hexChars[j * 3 + 2] = ':';
	    }
	    return new String(hexChars);
	}
	
	public String getSDCardInterface()
	{
		// Two bytes from offset 24, decoded with the platform default charset.
		return new String(mData,INTERFACE_OFFSET,2);
	}

    public String getWifiFirmwareVersion()
    {
        return version;
    }

    public String getSubVersion()
    {
        return subVersion;
    }

    public boolean getAPMode()
    {
    	// A zero byte at offset 41 means AP mode; any other value returns false.
    	return (mData[APMODE_OFFSET] == 0x00);
    }


    public long getSDCardCapacity()
    {
    	// SD card total capacity, stored little-endian
    	return Utility.byteArrayToInt_4_LittleEndien(mData, CAPACITY_OFFSET);
    }
    
    public boolean isFragmentMode()
    {
    	// With the default major version of 3, a card whose version could not be parsed is not in
    	// fragment mode.
    	return ( majorVersion > 3 );
    }
    
    public int getMajorVersion()
    {
    	return majorVersion;
    }
    
    /**
     * Returns the live list, so a caller's changes are visible to later callers.
     */
    public ArrayList<ElemIdInfo> getIdInfo()
    {
        return parameterInfoArray;
    }

}
