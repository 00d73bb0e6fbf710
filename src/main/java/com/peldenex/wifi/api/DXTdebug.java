/*
 * Central switch for Android logcat output. Each debug_ method renders its varargs with
 * Arrays.deepToString and logs them under a fixed tag and level, but only when its private static
 * final flag is true. With the flags as shown, only showBrian is true, and debug_brian has an
 * empty body, so none of the gated methods writes anything. The hex helpers format byte arrays as
 * dumps of 16 bytes per row. printByteBufferData uses them to log a window of a ByteBuffer
 * unconditionally and restores the buffer's position and limit afterwards.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DXTdebug { 
    
	/**
	 * Window selectors for printByteBufferData; any other value, including
	 * SHOW_MODE_FIRST_128BYTE, goes to the default branch and dumps the whole buffer.
	 */
	public static final int SHOW_MODE_ALL 				= 0;	
    public static final int SHOW_MODE_LAST_512BYTE 	= 1;	
    public static final int SHOW_MODE_FIRST_512BYTE 	= 2;	

    /**
     * Public feature switches read by other classes; being final, they change only by editing this
     * file and rebuilding.
     */
    public final static boolean EnTestMode      = false;
    
	public final static boolean EnShowNewFile   = true;
	public final static boolean EnAutoConnectWiFi   = true;
    
    public final static boolean includeHuffmanTable   = true;	
    
    public final static boolean realTimeViewMode   = true;

    
    private double LibVersion = 1.6;
    
    public static final int    	SHOW_MODE_FIRST_128BYTE = 3;
    
    /**
     * Per-category gates for the logging methods below; a flag may gate more than one method, as
     * ShowDvDataPacket does for debug_DvData and debug_DvData1.
     */
    private static final boolean showEnter		= false;
    private static final boolean showEnable		= false;
    private static final boolean showTrace		= false;
    private static final boolean showException	= false;
    private static final boolean showBrian		= true;
    private static final boolean showHttp		= false;
    private static final boolean showRead		= false;	
    private static final boolean showWrite		= false;	
    private static final boolean showRaw			= false;	
    private static final boolean showFat			= false;	
    private static final boolean showFatLfn		= false;
    private static final boolean showNewIn		= false;
    private static final boolean showAutoConnect = false;
    private static final boolean showGetDir      = false;
    private static final boolean showJpg2Bmp     = false;
    private static final boolean showJpgSize     = false;
    private static final boolean showShun		= false;
    
    private static final boolean ShowDvDataPacket	= false;
    private static final boolean showDvDataLost	= false;
    private static final boolean showKeyEvent	= false;
    

    
	/**
	 * Logs at warning level; the varargs appear as a bracketed list with nested arrays expanded,
	 * e.g. ("a", 1) gives [a, 1].
	 */
	public static void debug_Enter(Object... args) {
		if (showEnter) {
			Log.w("_DXT_Enter", Arrays.deepToString(args));
		}
	}	
	
	public static void debug_trace(Object... args) {
		if (showTrace) {
			Log.d("_DXT_TRACE", Arrays.deepToString(args));
		}
	}

	public static void debug_read(Object... args) {
		if (showRead) {
			Log.v("_DXT_READ", Arrays.deepToString(args));			
		}

	}

	public static void debug_write(Object... args) {
		if (showWrite) {
			Log.i("_DXT_WRITE", Arrays.deepToString(args));
		}
	}

	public static void debug_exception(Object... args) {
		if (showException) {
			Log.e("_DXT_EXCEPTION", Arrays.deepToString(args));
		}
	}
	
	/**
	 * Has an empty body, so it logs nothing even though showBrian is true.
	 */
	public static void debug_brian(Object... args) {
	}
	
	public static void debug_http(Object... args) {
		if (showHttp) {
			Log.i("_DXT_HTTP", Arrays.deepToString(args));
		}
	}
	
	public static void debug_raw(Object... args) {
		if (showRaw) {
			Log.d("_DXT_RAW", Arrays.deepToString(args));
		}
	}
	
	public static void debug_fat(Object... args) {
		if (showFat) {
			Log.d("_DXT_FAT", Arrays.deepToString(args));
		}
	}
	
	 public static void debug_fat_lfn(Object... args) {
	        if (showFatLfn) {
	            Log.d("_DXT_FAT_LFN", Arrays.deepToString(args));
	        }
	    }
	 
	public static void debug_newdataIn(Object... args) {
		if (showNewIn) {
			Log.d("_DXT_NEW", Arrays.deepToString(args));
		}
	}
	
	 public static void debug_autoConnect(Object... args) {
	        if (showAutoConnect) {
	            Log.d("_DXT_AutoConnect", Arrays.deepToString(args));
	        }
	    }
	 
	 public static void debug_GetDir(Object... args) {
	        if (showGetDir) {
	            Log.d("_DXT_GetDir", Arrays.deepToString(args));
	        }
	    }
	 
	public static void debug_DvData(Object... args) {
		if (ShowDvDataPacket) {
			Log.e("_DXT_DvData", Arrays.deepToString(args));
		}
	}	
	
	public static void debug_DvData1(Object... args) {
		if (ShowDvDataPacket) {
			Log.i("_DXT_DvData1", Arrays.deepToString(args));
		}
	}	
	
	public static void debug_DvDataLost(Object... args) {
		if (showDvDataLost) {
			Log.e("_DXT_DvDataLost", Arrays.deepToString(args));
		}
	}
	
	public static void debug_KeyEvent(Object... args) {
	    if(showKeyEvent){
	        Log.e("_DXT_KeyEvent", Arrays.deepToString(args));
	    }
	}
	
	 public static void debug_JpegSize(Object... args) {
	        if(showJpgSize){
	            Log.e("_DXT_JpgSize", Arrays.deepToString(args));
	        }
	 }
	 
	 public static void debug_Shun(Object... args) {
	        if(showShun){
	            Log.e("_DXT_Shun", Arrays.deepToString(args));
	        }
	 }

	    /**
	     * Writes a header row of column indexes 00 to 0F, then each byte as two uppercase hex
	     * digits and a space. Each byte is masked with 0xFF so negative bytes print as 80 to FF. A
	     * newline follows every 16th byte, so 18 bytes give one full row and a second row of two.
	     */
	    public static String byteToHexString(byte[] bytes){ 
    		int index = 0;
    		StringBuilder str = new StringBuilder();
    		str.append("\nBYTE to HEX String Data: ");
    		str.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
    		str.append("== == == == == == == == == == == == == == == ==\n");
    		
    		for (byte b : bytes) {
    			str.append(String.format("%02X ", b & 0xFF));
    			
    			index++;
    			if((index%16)==0){
    				str.append("\n");
    			}
    		}
    		return str.toString();
    	}
	    
	    /**
	     * Dumps len bytes starting at offset, or returns only an error line when offset + len
	     * exceeds the array. The loop walks from index 0, skips bytes before offset, counts
	     * printed bytes in p_index and stops once that count reaches len. For example, offset 4
	     * and len 3 on a 10-byte array print bytes 4, 5 and 6.
	     */
	    public static String byteToHexString(byte[] bytes, final int offset, final int len){ 
    		int index = 0;
    		int p_index = 0;
    		
    		StringBuilder str = new StringBuilder();
    		
    		// 檢查是否超過緩沖區大小
			if(offset+len >bytes.length){
				str.append("\nError!!");
				return str.toString();
			}
    		
			str.append("\nBYTE to HEX String Data: ");
    		str.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
    		str.append("== == == == == == == == == == == == == == == ==\n");    		
    		
    		for (byte b : bytes) {
    			
    			if(index >= offset){
    				str.append(String.format("%02X ", b & 0xFF));
    				p_index++;
    			}
    			
    			index++;
    			// Row breaks count printed bytes, not array positions, so each row holds 16 bytes
    			// of the window whatever the offset.
    			if((p_index>0)&&((p_index%16)==0)){
    				str.append("\n");
    			}
    			if(p_index == len) break;
    		}
    		return str.toString();
    	}
		
		/**
		 * Same layout as byteToHexString(byte[]) but without the header lines, for embedding dumps
		 * in other text.
		 */
		public static String byteToHexStringWOIndicate(byte[] bytes){ 
    		int index = 0;
    		StringBuilder str = new StringBuilder();
    		    		
    		for (byte b : bytes) {
    			str.append(String.format("%02X ", b & 0xFF));
    			
    			index++;
    			if((index%16)==0){
    				str.append("\n");
    			}
    		}
    		return str.toString();
    	}
		
	    /**
	     * Used to print ByteBuffer Data to check the data.
	     * <p>
	     * If want to print all Byte Data in the Buffer,please give showMode is {@link #SHOW_MODE_ALL}.
	     * <p>
	     * If want to print last 512 bytes Data in the Buffer,please give showMode is {@link #SHOW_MODE_LAST_512BYTE}.
	     * <p>
	     * If want to print first 512 bytes Data in the Buffer,please give showMode is {@link #SHOW_MODE_FIRST_512BYTE}.
	     * 
	     * @param show_mode		int value ,means print mode(please give input {@link #SHOW_MODE_ALL } or {@link #SHOW_MODE_LAST_512BYTE} or 
	     * 						{@link #SHOW_MODE_FIRST_512BYTE}).
	     * @param data			ByteBuffer data 
	     */
		public static void printByteBufferData(int show_mode,ByteBuffer data,Object... args){
			// Saves the caller's position and limit, opens the buffer to its full capacity, then
			// picks the window by mode.
			int show_count = 0;
			int org_position = data.position();
			int org_limit = data.limit();
	        data.limit(data.capacity());
	        data.position(0);

	        switch(show_mode){
	        	case SHOW_MODE_LAST_512BYTE:
	        		// Below 512 bytes of capacity, position is 0 and limit is the capacity, so
	        		// remaining covers the whole buffer; a capacity of 1024 instead gives position
	        		// 512 and 512 bytes.
	        		if(data.capacity()<512){
	        			show_count = data.remaining();
	        		}else{
	        			data.position(data.capacity()-512);
	        			show_count = 512;
	        		}
	        		break;
	        		
	        	case SHOW_MODE_FIRST_512BYTE:
	        		if(data.capacity()<512){
	        			show_count = data.capacity();
	        		}else{
	        			// Capping the limit at 512 keeps the read within the first 512 bytes; the
	        			// read below takes exactly show_count bytes.
	        			data.limit(512);
	        			show_count = 512;
	        		}
	        		break;
	        		
	        	case SHOW_MODE_ALL:
	        	default:
	        		show_count = data.capacity();
	        		break;
	        }
	        
	        // get needs show_count bytes between position and limit; the limit was set to the
	        // capacity above. The limit is restored first, so that any old position fits below it.
	        byte[] ss = new byte[show_count];
		    data.get(ss);
		    
	        data.limit(org_limit);
		    data.position(org_position);
		    // Logs at verbose level regardless of any flag, prefixed by the caller's args and the
		    // byte count.
		    Log.v("_DXT_ByteBuffer Data", 
		    		Arrays.deepToString(args)+"ByteBuffer Data["+show_count+"]"+byteToHexString(ss));
		}
		
}
