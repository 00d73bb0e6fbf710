/*
 * Static helpers that convert between integers and 2, 4 or 8 byte fields, in big-endian or
 * little-endian order, at a given offset. None of them checks bounds: the offset plus the field
 * width must fit the array, and a failing write leaves the earlier bytes already written.
 */
package com.peldenex.wifi.protocol;

public class Utility {
	public static int byteArrayToInt_4(byte[] bt, int offset) {
		int idx = offset;
        // The signed top byte's extra bits shift out past bit 31, so 12 34 56 78 reads as
        // 0x12345678 and 80 00 00 00 reads as -2147483648.
        int i = (bt[idx++] << 24);
        i ^= (bt[idx++] & 0xFF) << 16;
        i ^= (bt[idx++] & 0xFF) << 8;
        i ^= (bt[idx++] & 0xFF);
        return i;
	}

	public static int byteArrayToInt_4_LittleEndien(byte[] bt, int offset) {
		int idx = offset + 3;
        int i = (bt[idx--] << 24);
        i ^= (bt[idx--] & 0xFF) << 16;
        i ^= (bt[idx--] & 0xFF) << 8;
        i ^= (bt[idx--] & 0xFF);
        return i;
	}

	public static long byteArrayToUInt_4_LittleEndien(byte[] bt, int offset) {
		int idx = offset + 3;
        // The top byte is masked and widened to long before shifting, so FF FF FF FF read
        // little-endian gives 4294967295, not -1.
        long i = (long)(bt[idx--] & 0xFF) << 24;
        i ^= (bt[idx--] & 0xFF) << 16;
        i ^= (bt[idx--] & 0xFF) << 8;
        i ^= (bt[idx--] & 0xFF);
        return i;
	}

	public static int byteArrayToInt_2(byte[] bt, int offset) {
		int idx = offset;
        // The high byte is not masked, so the result is signed: FF FE gives -2 and 01 02 gives
        // 258.
        int i = (bt[idx++] << 8);
        i ^= (bt[idx++] & 0xFF);
        return i;
	}

	public static int byteArrayToInt_2_LittleEndien(byte[] bt, int offset) {
		int idx = offset + 1;
        int i = (bt[idx--] << 8);
        i ^= (bt[idx--] & 0xFF);
        return i;
	}
		
	public static void intToByteArray_4(long value, byte[] data, int offset) {
		int idx = offset;
		// Only the low 32 bits of the long are written, so 0x100000005 writes 00 00 00 05.
		data[idx++] = (byte) (value>>24);
		data[idx++] = (byte) (value>>16);
		data[idx++] = (byte) (value>>8);
		data[idx++] = (byte) (value);
		return;
	}
		
	public static void intToByteArray_4_LittleEndien(long value, byte[] data, int offset) {
		int idx = offset;
		data[idx++] = (byte) (value);
		data[idx++] = (byte) (value>>8);
		data[idx++] = (byte) (value>>16);
		data[idx++] = (byte) (value>>24);
		return;
	}
	
	public static void intToByteArray_2(int value, byte[] data, int offset) {
		int idx = offset;
		data[idx++] = (byte) (value>>8);
		data[idx++] = (byte) (value);
		return;
	}
	
	public static void intToByteArray_2_LittleEndien(int value, byte[] data, int offset) {
		int idx = offset;
		data[idx++] = (byte) (value);
		data[idx++] = (byte) (value>>8);
		return;
	}
	
	public static void longToByteArray_8(long value, byte[] bt, int offset) {
		int idx = offset;
		bt[idx++] = (byte) (value>>56);
		bt[idx++] = (byte) (value>>48);
		bt[idx++] = (byte) (value>>40);
		bt[idx++] = (byte) (value>>32);
		bt[idx++] = (byte) (value>>24);
		bt[idx++] = (byte) (value>>16);
		bt[idx++] = (byte) (value>>8);
		bt[idx++] = (byte) (value);
		return;
	}
	
}
