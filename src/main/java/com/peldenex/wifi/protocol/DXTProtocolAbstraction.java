package com.peldenex.wifi.protocol;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * The header layout is: bytes 0-5 the tag "DXT157", byte 6 the direction, byte 7 the command code.
 * Payload starts at byte 8.
 */
public class DXTProtocolAbstraction 
{
		
	public static final String FC1307_TAG = "DXT157";
		
	// Packet direction
	/** Byte distance of the packet direction from the beginning of the packet */			
	private static final int DIRECTION_OFFSET = 6;
	/** Packet direction is Send */
	private static final int DIRECTION_SEND = 0x01;
	/** Packet direction is Receive */
	private static final int DIRECTION_RECEIVE = 0x02;

	// Packet code
	/** Byte distance of the command code from the beginning of the packet */
	private static final int COMANDCODE_OFFSET = 7;	
	
	public static final int CMD_CARD_INFO = 0x01;
	public static final int CMD_READ_DATA = 0x04;
	public static final int CMD_WRITE_DATA = 0x05;
	/**
	 * Several acknowledgements share their request's code, so the code alone cannot tell request
	 * from reply.
	 */
	public static final int CMD_WRITE_DATA_ACK = 0x05;
	public static final int CMD_NEW_DATA_IN_CARD = 0x09;
	public static final int CMD_SET_WIFI_INFO = 0x0a;
	public static final int CMD_QUERY_WIFI_INFO = 0x0b;	
	public static final int CMD_SCAN_SSID = 0x10;
	/** user name and password check */
	public static final int CMD_GET_PASSWORD_TYPE = 0x11;
	public static final int CMD_DV_DATA_PACKET = 0x42;
	/** set parameter */
	public static final int CMD_DV_SET_PARAMETER = 0x43;
	/** query parameter */
	public static final int CMD_DV_QUERY_PARAMETER = 0x44;
	
	public static final int CMD_ONLINE_WIFI_MODE_CHANGE = 0x0F;
	public static final int CMD_WRITE_DATA_START = 0x16;
	public static final int CMD_WRITE_DATA_START_ACK = 0x16;
	public static final int CMD_WRITE_DATA_STOP = 0x17;
	public static final int CMD_WRITE_DATA_STOP_ACK = 0x17;
	public static final int CMD_WRITTEN_CHECK = 0x18;
	public static final int CMD_WRITTEN_CHECK_RESPONSE = 0x18;
	
	public static final int APP_KEEP_ALIVE = 0x06;
		
	private static final int MINIMUM_PACKET_LENGTH = 8;
	
	private static final int USERNAME_LENGTH_OFFSET = 14;
	
	private static final int PASSWORD_LENGTH_OFFSET = 15;
	
	private static final int USERNAME_OFFSET = 16;	
	
	private static final int USERPASSWORD_OFFSET = 32;
		
	private static final int MAX_USERNAME_LENGTH = 16;
	private static final int MAX_PASSWORD_LENGTH = 16;
	
	/**
	 * These defaults are static and apply process-wide. The setters below replace them for every
	 * later caller.
	 */
	private static String username = "admin";

    private static String password = "admin";
    
    public static int packetSize = 8192; 
    public static final int RECEIVE_PACKET_SIZE = 1250;
    /**
     * 8 * 1024 = 8192 bytes.
     */
    public final static int RECEIVE_PACKET_SIZE_IP_FRAGMENT_MODE = 8*1024;
    
    public static final int SINGLE_SET						= 4;
	public static final int MULTI_SET						= 5;
	public static final int FUNC_SINGLE_QUERY				= 1;
	
    public static final int ID_PARK_MODE					= 0x79;
    public static final int ID_GRAVITY_SENSOR            	= 0x7A;
    public static final int ID_EV_VALUE	 = 0x78;
	public static final int ID_REAR_LENS_STS = 0x20;
    
	public static final int TURN_ON_LIVE_VIEW 			= 2;	//Live View mode
    public static final int TURN_OFF_LIVE_VIEW			= 3;    //Off Live View mode
    
    public static final int ID_CYCLE_REC 	= 0x71;
    public static final int ID_AUDIO_REC	= 0x73;
    public static final int ID_MOTION_DET	= 0x72;
    public static final int ID_SHOW_TIME_IN_FRAME 	= 0x75;

    public static final int ID_BATTERY = 0x4B;	
	public static final int ID_FREQ = 0x67;	
	public static final int ID_REC_MODE = 0x42;
	public static final int ID_AUTO_TURN_OFF_PWR = 0x62;
	public static final int ID_START_STOP_REC = 0x89;
	public static final int ID_RETURN_DEFAULT = 0x6A;
	public static final int ID_MAX_RESOLUTION = 0x44;
	public static final int ID_VERSION = 0x6B;
	public static final int ID_NO_SET = 0;
	public static final int ID_PRODUCT_NAME = 0x00;
	public static final int ID_WiFi_CONNECT = 0x41;
	public static final int ID_USB_MODE = 0x40;
	public static final int ID_WIFI_BUTTON = 0x4C;
	public static final int ID_SHOOT = 70;
	public static final int ID_RESOLUTION = 0x70;
	public static final int ID_ENTER_FILEVIEW = 0x8F;
	public static final int ID_EXIT_FILEVIEW = 0x8B;
	public static final int ID_SETUP_DISPLAY_LCD_TIMER	= 0x63;
    public static final int ID_FORMAT					= 0x69;
    public static final int ID_TURN_OFF_PWR_1MIN		= 1;
    public static final int ID_TURN_OFF_PWR_3MIN		= 2;
    public static final int ID_TURN_OFF_PWR_5MIN		= 0x31;
    public static final int ID_TIME_MODE_YYMMDD			= 0;
    public static final int ID_TIME_MODE_DDMMYY			= 1;
    public static final int ID_TIME_MODE_MMDDYY			= 0x20;
    
    public static final int ID_TIME_SETUP_ENTER			= 0x50;
    public static final int ID_TIME_SETUP_EXIT			= 0x51;
    public static final int ID_TIME_SETUP_YEAR_MONTH	= 0x52;
    public static final int ID_TIME_SETUP_DATE_MODE		= 0x53;

    public static final int ID_TIME_SETUP_HOUR_MIN	= 0x54;
    public static final int ID_TIME_SETUP_SEC 		= 0x55;
  	/**
  	 * ID_SET_IR and ID_SET_SWITCH_LENS share 0x8D, so a receiver sees the same id for both.
  	 */
  	public static final int ID_SET_IR = 0x8D;
  	public static final int ID_SET_SWITCH_LENS = 0x8D;
  	public static final int ID_SET_IR_DUAL = 0x8E;
	public static final int ID_IMAGE_RESOLUTION	= 0x90;
	public static final int ID_SEQUENCE = 0x91;
	public static final int ID_IMAGE_QUALITY = 0x92;
	public static final int ID_SHARPNESS = 0x93;
	public static final int ID_WHITE_BALANCE = 0x94;
	public static final int ID_ISO = 0x95;
	

	
	/**
	* Checks whether the packet is an KTC protocol packet.

	* @return <code>true</code> if the packet is a kTC protocol packet, <code>false</code> otherwise
	*/	
	static boolean isValid(DXTPacket packet)
	{
		// The code and direction come back as signed bytes, so a stored 0xFF reads as -1 and the
		// packet is rejected.
		return (	(packet.getByteArray() != null)
		   	&&	(packet.getByteArray().length >= MINIMUM_PACKET_LENGTH)
			&&	(isValidTag(packet))
			&&	(getComandCode(packet) != -1)
			&&	(getDirection(packet) != -1));
	}
	
	/**
	* Checks whether the packet starts with the protocol tag.

	* @return <code>true</code> if the packet is a kTC protocol packet, <code>false</code> otherwise
	*/	
	static boolean isValidTag(DXTPacket packet)
	{
		boolean result = false;
		
		if( (packet.getByteArray() != null) && (packet.getByteArray().length >= FC1307_TAG.length()) )
		{
			// The first six bytes are decoded with the platform default charset before being
			// compared.
			String packetTag = new String(packet.getByteArray(),0,FC1307_TAG.length());
			
			result = FC1307_TAG.equals(packetTag);
		}

		return result;  
	}
	
	/**
	* Retrieves the packet code or -1 if the packet doesn't contain the packet code.

	* @return <code>-1</code> if the packet is not a kTC protocol packet, <code>packetCode</code> otherwise
	*/
	public static int getComandCode(DXTPacket packet)
	{
		// The code is a signed byte: codes above 0x7F come back negative (0x89 gives -119), and
		// 0xFF cannot be told apart from "absent".
		return ( (packet.getByteArray() != null) && (packet.getByteArray().length > (COMANDCODE_OFFSET)) ? packet.getByteArray()[COMANDCODE_OFFSET] : -1);
	}
	
	/**
	* Retrieves the packet code or -1 if the packet doesn't contain the packet code.

	* @return <code>-1</code> if the packet is not a kTC protocol packet, <code>packetCode</code> otherwise
	*/
	public static int getComandCode(DatagramPacket packet)
	{
		// This reads index 7 of the whole backing array. The datagram's offset and received length
		// are not consulted.
		return ( (packet.getData() != null) && (packet.getData().length > (COMANDCODE_OFFSET)) ? packet.getData()[COMANDCODE_OFFSET] : -1);
	}
	
	/**
	 * Sets the packet code

	* @param packet <code>DXTPacket</code>
	* 			  the packet to add the code to
	* @param commandCode <code>int</code>
	* 			  the command code to add
	*/
	static void setComandCode(DXTPacket packet, int commandCode)
	{
		// If the buffer is null or 7 bytes or shorter, nothing is written and no error is raised.
		if ((packet.getByteArray() != null) && (packet.getByteArray().length > (COMANDCODE_OFFSET)))
		{    		
    		packet.getByteArray()[COMANDCODE_OFFSET] = (byte)commandCode;
		}
	}
		
	/**
	* Retrieves the packet direction

	* @return <code>-1</code> if the packet is not a kTC protocol packet, <code>packetDirection</code> otherwise
	*/
	static int getDirection(DXTPacket packet)
	{
		return ( (packet.getByteArray() != null) && (packet.getByteArray().length > (DIRECTION_OFFSET)) ? packet.getByteArray()[DIRECTION_OFFSET] : -1);
	}
	
	
	/**
	* Prepares the packet for sending

	* @param packet <code>DXTPacket</code>
	* 			  the packet to prepare for sending
	*/
	static void prepareSendPacket(DXTPacket packet)
	{
		// The tag write is guarded but the direction write is not, so a null buffer or one shorter
		// than 7 bytes throws here.
		setFC1307Tag(packet);
		
		// Set packet direction
		packet.getByteArray()[DIRECTION_OFFSET] = (byte)DIRECTION_SEND;
	}
	
	
	/**
	* Prepares the packet for sending

	* @param packet <code>DXTPacket</code>
	* 			  the packet to prepare for sending
	*/
	static void prepareSendPacketWithoutAuthentication(DXTPacket packet)
	{
		// This does the same steps as prepareSendPacket.
		setFC1307Tag(packet);
		
		// Set packet direction
		packet.getByteArray()[DIRECTION_OFFSET] = (byte)DIRECTION_SEND;
	}
	
	
	/**
	* Prepares the authenticate packet for sending

	* @param packet <code>DXTPacket</code>
	* 			  the authenticate packet to prepare for sending
	*/
	static void prepareAuthenticatePacket(DXTPacket packet, String username, String password)
	{
		setFC1307Tag(packet);
		
		// Set packet direction
		packet.getByteArray()[DIRECTION_OFFSET] = (byte)DIRECTION_SEND;
		
		// Both the length byte and the copy count use the character count, so names must encode to
		// one byte per character. A 16-character name fills bytes 16-31 exactly.
		packet.getByteArray()[USERNAME_LENGTH_OFFSET] = (byte)username.length();
		System.arraycopy(username.getBytes(), 0, packet.getByteArray(), USERNAME_OFFSET, username.length());
		
		packet.getByteArray()[PASSWORD_LENGTH_OFFSET] = (byte)password.length();
		// The password ends at byte 47. Longer than 16 bytes overruns a 48-byte array and
		// arraycopy throws.
		System.arraycopy(password.getBytes(), 0, packet.getByteArray(), USERPASSWORD_OFFSET, password.length());
	}
	
	/**
	* Adds the protocol tag to the packet

	* @param packet <code>DXTPacket</code>
	* 			  the packet to add the tag to
	*/
	private static void setFC1307Tag(DXTPacket packet)
	{
		// If the buffer is null or shorter than six bytes, the tag is skipped.
		if( (packet.getByteArray() != null) && (packet.getByteArray().length >= FC1307_TAG.length()) )
		{
			System.arraycopy(FC1307_TAG.getBytes(), 0, packet.getByteArray(), 0, FC1307_TAG.length());
		}
	}
	
	public static void setUsername(String usernameToUse) throws IOException
	{
	    // These limits match the 16-byte name and password fields: length 16 is accepted, 17 is
	    // rejected.
	    if (usernameToUse.length() > MAX_USERNAME_LENGTH)
	    {
            throw new IOException("Invalid length of username, length=" + usernameToUse.length());
	    }
	    
	    username = usernameToUse;
	}
	
	public static void setPassword(String passwordToUse) throws IOException
	{
	    if (passwordToUse.length() > MAX_PASSWORD_LENGTH)
	    {
            throw new IOException("Invalid length of password, length=" + passwordToUse.length());
	    }
	    
	    password = passwordToUse;
	}
}
