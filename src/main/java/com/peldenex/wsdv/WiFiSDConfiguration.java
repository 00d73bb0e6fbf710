/*
 * Holds constants that Splash, VideoPlayer and other implementing classes use without
 * qualification, such as PREF_LOCAL_PATH and DEFAULT_LOCAL_PATH.
 */
package com.peldenex.wsdv;

public interface WiFiSDConfiguration {
	static final boolean ALLOWED_AUTO_LOGIN 				= true;
	
	// config length configuration
	static final int MAX_GUEST_NAME_LENGTH					= 8;
	static final int MAX_GUEST_PASSWORD_LENGTH				= 8;
	static final int MAX_USERNAME_LENGTH					= 16;
	static final int MAX_PASSWORD_LENGTH					= 16;
	
	static final int MIN_GUEST_NAME_LENGTH					= 5;
	static final int MIN_GUEST_PASSWORD_LENGTH				= 3;
	static final int MIN_USERNAME_LENGTH					= 5;
	static final int MIN_PASSWORD_LENGTH					= 3;
	
	/**
	 * The SSID limit of 32 and the key range of 8 to 63 match the lengths Wi-Fi allows for network
	 * names and WPA passphrases.
	 */
	static final int MAX_STA_SSIDS							= 3;
	static final int MAX_SSIS_NAME_LENGTH					= 32;
	static final int MAX_SSIS_KEY_LENGTH					= 63;
	static final int MIN_SSIS_KEY_LENGTH					= 8;
	
	// config parameters
	static final String PREF_USERNAME 						= "username";
	static final String PREF_PASSWORD 						= "password";
	static final String PREF_LOCAL_PATH 					= "localPath";
	
	static final String DEFAULT_LOCAL_PATH					= "WSDV";
	
	static final boolean WCVR_DAY							= true;
	static final boolean WCVR_NIGTH							= false;
	
	// config items definition
	static final int ID_NO_SET                    = 0x00;
	static final int ID_WiFi_SETUP                = 5;
	static final int ID_ABOUT                     = 6;
	static final int ID_REC_STATUS                = 66;
	static final int ID_MAX_RESOLUTION            = 68;		
	static final int ID_MODEL_NAME                = 0;
	static final int ID_IMAGE_QUALITY             = 146;

	static final int ID_IMAGE_RESOLUTION                   = 144;
	
	//REC MODE
	static final int ID_CYCLE_REC                   = 113;
	static final int ID_MOTION_DET                  = 114;
	static final int ID_AUDIO_REC                  = 115;
	static final int ID_SHOW_TIME_IN_FRAME                   = 117;
	static final int ID_SEQUENCE                   = 145;
	
	static final int ID_EV_VALUE                   = 120;
	static final int ID_IR                   = 141;
	static final int ID_ISO                   = 149;
	static final int ID_WHITE_BALANCE                   = 148;
	static final int ID_SHARPNESS                   = 147;
	
	static final int ID_TURN_OFF_PWR_1MIN         = 1;
	static final int ID_TURN_OFF_PWR_3MIN         = 2;
	static final int ID_TURN_OFF_PWR_5MIN         = 49;
	static final int ID_AUTO_TURN_OFF_PWR         = 98;
	
	static final int ID_DISPLAY_LCD_TIMER         = 99;

	static final int ID_TIME                 = 80;
	static final int ID_TIME_DATE_MODE       = 83;
	static final int ID_TIME_YEAR_MONTH      = 82;
	static final int ID_TIME_HOUR_MIN        = 84;
	static final int ID_TIME_SEC             = 85;

	static final int ID_TIME_MODE_DDMMYY     = 1;
	static final int ID_TIME_MODE_MMDDYY     = 32;
	static final int ID_TIME_MODE_YYMMDD     = 0;
	
	static final int ID_RESOLUTION             = 112;
	
	static final int ID_FREQ  = 103;
	static final int ID_FORMAT  = 105;
	
	static final int MAX_CACHE_THUMB = 20;
}
