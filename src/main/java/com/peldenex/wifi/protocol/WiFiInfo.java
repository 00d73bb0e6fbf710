/*
 * Maps a fixed 464-byte WiFi settings block inside a byte array. The array is either a fresh
 * zeroed one from createNew or a received buffer read at a given offset through
 * createFromReceivedPacket. A received block is decoded once by parse into Java fields. Each
 * setter updates its field and writes the same value through to the shared array at offset plus
 * the field's position, some of them after length checks, so getData returns the encoded block.
 * Strings are stored as a length byte in the header plus bytes in a fixed slot, using the platform
 * default charset both ways.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.util.ArrayList;

public class WiFiInfo {
	//WiFiInfo data offset
	private static final int WIFI_MODE				=	0	;
	private static final int STA_SSID_COUNT			=	1	;
	private static final int AP_SSID_LEN			=	2	;
	private static final int STA_SSID_LEN			=	3	;
	private static final int AP_KEY_LEN				=	6	;
	private static final int STA_KEY_LEN			=	7	;
	private static final int IP_ADDRESS				=   10	;
	private static final int NEW_USER_NAME_LEN		=   14	;
	private static final int NEW_USER_PASSWORD_LEN	=   15	;
	private static final int CHANNEL				=   16	;
	private static final int MAX_USERS				=   17	;
	private static final int KTC_TAG				=   19	;
	private static final int GUEST_NAME_LEN			=   23	;
	private static final int GUEST_PASSWORD_LEN		=   24	;
	private static final int NEW_USER_NAME			=   32	;
	private static final int NEW_USER_PASSWORD		=   48	;
	private static final int AP_SSID				=   64	;
	private static final int AP_KEY					=   96	;
	private static final int STA_SSID1				=   160	;
	private static final int STA_KEY1				=   192	;
	private static final int STA_SSID2				=   256	;
	private static final int STA_KEY2				=   288	;
	private static final int STA_SSID3				=   352	;
	private static final int STA_KEY3				=   384	;
	private static final int GUEST_NAME				=   448	;
	private static final int GUEST_PASSWORD			=   456	;
	/**
	 * Total block size; the constructor needs offset + 464 bytes in the array.
	 */
	private static final int INFO_LENGTH			=   464	;
	
	private final static String TAG_KTC 			=   "DXT";
	/**
	 * Used as a byte position, not a value: prepareInitialData writes 0x01 at byte 22, just after
	 * the three tag bytes at 19–21.
	 */
	private final static int	STRUCT_VER			=	22;

	private static final int	MAX_STA_SSIDS		=	 3;

	private static final int 	MAX_SSID_LENGTH 	=   32;
	private static final int 	MAX_KEY_LENGTH 		=   64;
	private static final int 	MAX_USERNAME_LENGTH =   16;
	private static final int 	MAX_PASSWORD_LENGTH =   16;
	/**
	 * Both guest limits come from slot spacing: 456 − 448 = 8 bytes for the name and 464 − 456 = 8
	 * for the password.
	 */
	private static final int 	MAX_GUEST_NAME_LENGTH =   GUEST_PASSWORD - GUEST_NAME;
	private static final int 	MAX_GUEST_PASSWORD_LENGTH =   INFO_LENGTH - GUEST_PASSWORD;
	public static final  int 	WIFI_MODE_STA 		=   0;
	public static final  int 	WIFI_MODE_AP 		=   1;
	
	private byte[] mData = null;
	private int offset = 0;
	
	private int wifiMode;
	/**
	 * Kept in slot order; its size is the next free slot index that addStaSSID writes to.
	 */
	private ArrayList<SSID> staSSIDs = new ArrayList<SSID>();
	private SSID apSSID;
	private String ip;
	private String username;
	private String password;
	private String guestName;
	private String guestPassword;
	/**
	 * These defaults live only in the fields; a block from createNew still holds zero at CHANNEL
	 * and MAX_USERS until the setters run.
	 */
	private int channel = 6;
	private int maxUsers = 5;

	/**
	 * Keeps a reference to the caller's array, so every write lands in that buffer. Only the
	 * array's full length is checked: for example, offset 14 needs at least 478 bytes.
	 */
	private WiFiInfo(byte[] data, int offset) throws IOException{
		if( offset + INFO_LENGTH > data.length)
			throw new IOException("the data is too short to interpret WiFi Info");
		mData = data;
		this.offset = offset;
	}

	/**
	 * The new block is zeroed except for the tag and byte 22. The fields start empty, so getIP and
	 * the string getters return null, getWifiMode returns 0 (WIFI_MODE_STA), and the STA list is
	 * empty until setters run.
	 */
	public static WiFiInfo createNew() throws IOException{
		WiFiInfo wifiInfo = null;
		try{
			byte[] data = new byte[INFO_LENGTH];
			wifiInfo = new WiFiInfo(data,0);
		}catch(IOException e){
			throw e;
		}
		wifiInfo.prepareInitialData();
		return wifiInfo;
	}

	/**
	 * A too-short array throws from the constructor before parse runs, so no partly decoded object
	 * is returned.
	 */
	public static WiFiInfo createFromReceivedPacket(byte[] data, int offset) throws IOException{
		WiFiInfo wifiInfo = null;
		try{
			wifiInfo = new WiFiInfo(data,offset);
		}catch(IOException e){
			throw e;
		}
		wifiInfo.parse();
		return wifiInfo;
	}

	/**
	 * Returns the live backing array; for a received packet, the bytes before offset are the
	 * packet's header.
	 */
	public byte[] getData(){
		return mData;
	}

	int getOffset(){
		return offset;
	}
	/**
	 * Copies TAG_KTC.length() bytes, which matches the encoded byte count for this ASCII tag.
	 */
	private void prepareInitialData(){
		//initialize KTC tag and magic number
		System.arraycopy(TAG_KTC.getBytes(), 0, mData, offset + KTC_TAG, TAG_KTC.length());
		mData[offset + STRUCT_VER] = (byte) 0x01;
	}

	/**
	 * Bytes are read signed, so wifiMode, channel and maxUsers come back negative for stored
	 * values above 127. The STA count is capped at 3, and a negative count adds no entries.
	 */
	private void parse(){
		wifiMode = mData[offset + WIFI_MODE];
		int staSSIDCount = mData[offset +STA_SSID_COUNT];
		if(staSSIDCount > MAX_STA_SSIDS)
			staSSIDCount = MAX_STA_SSIDS;
		int[] staSSIDOffsets = {STA_SSID1,STA_SSID2,STA_SSID3};
		int[] staKeyOffsets = {STA_KEY1,STA_KEY2,STA_KEY3};
		for(int i = 0 ; i < staSSIDCount;i++){
			//STA SSID NAME
			String staSSIDName = readString(staSSIDOffsets[i], i + STA_SSID_LEN, MAX_SSID_LENGTH);
			//STA Password
			String staPassword = readString(staKeyOffsets[i], i + STA_KEY_LEN, MAX_KEY_LENGTH);
			//instantiate and add
			SSID staSSID = new SSID(staSSIDName,staPassword);
			staSSIDs.add(staSSID);
		}
		//AP SSID NAME
		String apSSIDName = readString(AP_SSID, AP_SSID_LEN, MAX_SSID_LENGTH);
		//AP PASSWORD
		String apPassword = readString(AP_KEY, AP_KEY_LEN, MAX_KEY_LENGTH);
		//INSTANTIATE AND SET
		apSSID = new SSID(apSSIDName, apPassword);
		ip = String.valueOf(mData[IP_ADDRESS + offset] & 0xFF);
		ip += "." + String.valueOf(mData[IP_ADDRESS + 1 + offset] & 0xFF);
		ip += "." + String.valueOf(mData[IP_ADDRESS + 2 + offset] & 0xFF);
		ip += "." + String.valueOf(mData[IP_ADDRESS + 3 + offset] & 0xFF);

		username = readString(NEW_USER_NAME, NEW_USER_NAME_LEN, MAX_USERNAME_LENGTH);

		password = readString(NEW_USER_PASSWORD, NEW_USER_PASSWORD_LEN, MAX_PASSWORD_LENGTH);

		guestName = readString(GUEST_NAME, GUEST_NAME_LEN, MAX_GUEST_NAME_LENGTH);
		
		guestPassword = readString(GUEST_PASSWORD, GUEST_PASSWORD_LEN, MAX_GUEST_PASSWORD_LENGTH);

		channel = mData[offset + CHANNEL];
		maxUsers = mData[offset + MAX_USERS];
	}

	/**
	 * Clamps the stored length to 0..maxLength and to the bytes left in the array. A length byte
	 * of 0x80 or more reads as negative and yields an empty string. Example: length byte 5 with
	 * maxLength 32 decodes the five bytes from start.
	 */
	private String readString(int fieldOffset, int lengthOffset, int maxLength){
		int start = offset + fieldOffset;
		int len = mData[offset + lengthOffset];
		if(len < 0)
			len = 0;
		if(len > maxLength)
			len = maxLength;
		if(len > mData.length - start)
			len = Math.max(0, mData.length - start);
		return new String(mData, start, len);
	}

	/**
	 * No range check is made; only the low byte of the int is stored.
	 */
	public void setWifiMode(int wifiMode){
		this.wifiMode = wifiMode;
		mData[offset + WIFI_MODE] = (byte) wifiMode;
	}

	public int getWifiMode(){
		return wifiMode;
	}

	/**
	 * The encoded name must be shorter than 32 bytes and the key shorter than 64. The stored
	 * length byte is the encoded byte count.
	 */
	public void setApSSID(SSID apSSID) throws IOException{
		if(apSSID.name == null || apSSID.name.getBytes().length >= MAX_SSID_LENGTH)
			throw new IOException("The length:" + apSSID.name.getBytes().length + " of ssid exceeds " + MAX_SSID_LENGTH);
		if(apSSID.key == null || apSSID.key.getBytes().length >= MAX_KEY_LENGTH)
			throw new IOException("The length:" + apSSID.key.getBytes().length + " of key exceeds " + MAX_KEY_LENGTH);

		// Only the new bytes are written, so slot bytes past a shorter name remain, but the length
		// bytes written here limit what parse reads.
		this.apSSID = apSSID;
		mData[offset + AP_SSID_LEN] = (byte) apSSID.name.getBytes().length;
		System.arraycopy(apSSID.name.getBytes(),0,mData,offset + AP_SSID,apSSID.name.getBytes().length);
		mData[offset + AP_KEY_LEN] = (byte) apSSID.key.getBytes().length;
		System.arraycopy(apSSID.key.getBytes(),0,mData,offset + AP_KEY,apSSID.key.getBytes().length);
	}

	public SSID getApSSID(){
		return apSSID;
	}

	/**
	 * Appends to the next free slot, up to 3. Names must encode to fewer than 32 bytes and keys to
	 * fewer than 64. Example: with one SSID stored, index 1 writes lengths at bytes 4 and 8 and
	 * text at 256 and 288, then sets the count byte to 2.
	 */
	public void addStaSSID(SSID staSSID) throws IOException{
		if(staSSIDs.size() >= MAX_STA_SSIDS)
			throw new IOException("The number of STA SSIDs exceeds " + MAX_STA_SSIDS);
		if(staSSID.name == null || staSSID.name.getBytes().length >= MAX_SSID_LENGTH){
			DXTdebug.debug_trace( "The length:" + staSSID.name.getBytes().length + " of ssid exceeds " + MAX_SSID_LENGTH);
			throw new IOException("The length:" + staSSID.name.getBytes().length + " of ssid exceeds " + MAX_SSID_LENGTH);
		}
		if(staSSID.key == null || staSSID.key.getBytes().length >= MAX_KEY_LENGTH)
			throw new IOException("The length:" + staSSID.key.getBytes().length + " of key exceeds " + MAX_KEY_LENGTH);
		int staSSIDOffsets[] = {STA_SSID1,STA_SSID2,STA_SSID3};
		int staKeyOffsets[] = {STA_KEY1,STA_KEY2,STA_KEY3};
		int index = staSSIDs.size();
		mData[offset + STA_SSID_LEN + index] = (byte) staSSID.name.getBytes().length;
		System.arraycopy(staSSID.name.getBytes(),0,mData,offset + staSSIDOffsets[index],staSSID.name.getBytes().length);
		mData[offset + STA_KEY_LEN + index] = (byte) staSSID.key.getBytes().length;
		System.arraycopy(staSSID.key.getBytes(),0,mData,offset + staKeyOffsets[index],staSSID.key.getBytes().length);
		staSSIDs.add(staSSID);
		// The count byte is written after the list grows, so it matches the list size after each
		// add.
		mData[offset + STA_SSID_COUNT] = (byte) staSSIDs.size();
	}

	public int getNrStaSSID(){
		return staSSIDs.size();
	}

	/**
	 * Indices 0–2 pass this check, but ArrayList.get still throws for an index at or beyond the
	 * number stored.
	 */
	public SSID getStaSSID(int index) throws IOException{
		if(index >= MAX_STA_SSIDS)
			throw new IOException("The index:" + index + " of STA SSID exceeds the SSIDs size:" + MAX_STA_SSIDS);
		return staSSIDs.get(index);
	}

	/**
	 * Splits on literal dots and requires exactly four parts. Each part is parsed as decimal and
	 * stored as one byte: "192" becomes 0xC0, which parse reads back as 192. A non-numeric part
	 * makes parseInt throw NumberFormatException.
	 */
	public void setIP(String ip) throws IOException{
		this.ip = ip;
		String[] ipSegaments = ip.split("\\.");
		if(ipSegaments.length != 4)
			throw new IOException("wrong IPV4 format:" + ip);
		for(int i = 0 ; i < 4; i++)
			mData[IP_ADDRESS + offset + i] = (byte) Integer.parseInt(ipSegaments[i]);
	}
	
	public String getIP(){
		
		return ip;
	}

	/**
	 * No range check is made; the channel is stored as its low byte, as are maxUsers below.
	 */
	public void setChannel(int channel){
		this.channel = channel;
		mData[offset + CHANNEL] = (byte) channel;
	}

	public int getChannel(){
		return channel;
	}

	public void setMaxUsers(int maxUsers){
		this.maxUsers = maxUsers;
		mData[offset + MAX_USERS] = (byte) maxUsers;
	}
	
	public int getMaxUsers(){
		return maxUsers;
	}

	/**
	 * Up to 16 bytes are allowed, inclusive. Old bytes past a shorter new name stay in place,
	 * but the length byte bounds the next read.
	 */
	public void setUsername(String username)throws IOException{
		if(username == null || username.getBytes().length > MAX_USERNAME_LENGTH)
			throw new IOException("The length:" + username.getBytes().length + " of username exceed MAX_USERNAME_LENGTH:" + MAX_USERNAME_LENGTH);
		this.username = username;
		mData[NEW_USER_NAME_LEN + offset] = (byte) username.getBytes().length;
		System.arraycopy(username.getBytes(), 0, mData, NEW_USER_NAME + offset, username.getBytes().length);
	}

	public String getUsername(){
		return username;
	}

	public void setPassword(String password) throws IOException{
		if(password == null || password.getBytes().length > MAX_PASSWORD_LENGTH)
			throw new IOException("The length:" + password.getBytes().length + " of password exceed MAX_PASSWORD_LENGTH:" + MAX_PASSWORD_LENGTH);
		this.password = password;
		mData[NEW_USER_PASSWORD_LEN + offset] = (byte) password.getBytes().length;
		System.arraycopy(password.getBytes(), 0, mData, NEW_USER_PASSWORD + offset, password.getBytes().length);
	}

	public String getPassword(){
		return password;
	}

	/**
	 * Same rules as setUsername, but stored at the guest name offset 448 with its length byte at
	 * 23, and up to 8 bytes, the room before the guest password at 456.
	 */
	public void setGuestName(String guestName)throws IOException{
		if(guestName == null || guestName.getBytes().length > MAX_GUEST_NAME_LENGTH)
			throw new IOException("The length:" + guestName.getBytes().length + " of username exceed MAX_GUEST_NAME_LENGTH:" + MAX_GUEST_NAME_LENGTH);
		this.guestName = guestName;
		mData[GUEST_NAME_LEN + offset] = (byte) guestName.getBytes().length;
		System.arraycopy(guestName.getBytes(), 0, mData, GUEST_NAME + offset, guestName.getBytes().length);
	}

	public String getGuestName(){
		return guestName;
	}

	/**
	 * Allows up to 8 bytes, the slot from 456 to the block end at 464.
	 */
	public void setGuestPassword(String guestPassword) throws IOException{
		if(guestPassword == null || guestPassword.getBytes().length > MAX_GUEST_PASSWORD_LENGTH)
			throw new IOException("The length:" + guestPassword.getBytes().length + " of password exceed MAX_GUEST_PASSWORD_LENGTH:" + MAX_GUEST_PASSWORD_LENGTH);
		this.guestPassword = guestPassword;
		mData[GUEST_PASSWORD_LEN + offset] = (byte) guestPassword.getBytes().length;
		System.arraycopy(guestPassword.getBytes(), 0, mData, GUEST_PASSWORD + offset, guestPassword.getBytes().length);
	}

	public String getGuestPassword(){
		return guestPassword;
	}
	/**
	 * to print out the wifi info
	 */
	synchronized public void printWiFiInfo(boolean isVerbose){
		if(isVerbose){
			DXTdebug.debug_trace( "KTC: WiFiInfo:");
			DXTdebug.debug_trace( "KTC: *********************");
			DXTdebug.debug_trace( "KTC:\tLength:" + mData.length + ",offset=" + offset);
			DXTdebug.debug_trace( "KTC: *********************");
		}else{
			DXTdebug.debug_trace( "KTC: WiFiInfo");
		}
	}
	/**
	 * Inner, non-static class, so an instance needs an enclosing WiFiInfo, as in info.new
	 * SSID(name, key). The setters read name and key directly.
	 */
	public class SSID{
		String name;
		String key;
		public SSID(){}
		public SSID(String name,String key){
			this.name = name;
			this.key = key;
		}
		public String getName(){
			return name;
		}
		public String getKey(){
			return key;
		}
	}
}
