/*
 * Builds eight fixed byte arrays once, in a static initializer, and hands them out as one
 * contiguous block. Callers first ask getHuffmanTableLen for the total size (416 bytes), allocate
 * a buffer at least that large, then pass it to getHuffmanTable, which copies the arrays in at
 * fixed offsets. The static arrays are shared by every caller but never exposed directly, since
 * only copies of their bytes leave the class. The order of the copies defines the layout of the
 * block, so any consumer that parses it depends on that order and on each array's length.
 */
package com.peldenex.wifi.api;

/**
 * Holds no instance state and is used only through its two static methods; any reference to the
 * class runs the static block first, so both methods always see fully built arrays.
 */
public class StdHuffmanTable {
	
	/* Huffman Table */
	private static final byte bits_dc_luminance[];
	/* Huffman Table */
	private static final byte val_dc_luminance[];
	/* Huffman Table */
	private static final byte bits_ac_luminance[];
	/* Huffman Table */
	private static final byte val_ac_luminance[];
	/* Huffman Table */
	private static final byte bits_dc_chrominance[];
	/* Huffman Table */
	private static final byte val_dc_chrominance[];
	/* Huffman Table */
	private static final byte bits_ac_chrominance[];
	/* Huffman Table */
	private static final byte val_ac_chrominance[];
	
	static {
		// Java zero-fills new byte arrays, so every slot not assigned below stays 0: here slots 0,
		// 1 and 10 through 16 of the 17 are zero.
		bits_dc_luminance = new byte[17];
		bits_dc_luminance[2] = 1;
		bits_dc_luminance[3] = 5;
		bits_dc_luminance[4] = 1;
		bits_dc_luminance[5] = 1;
		bits_dc_luminance[6] = 1;
		bits_dc_luminance[7] = 1;
		bits_dc_luminance[8] = 1;
		bits_dc_luminance[9] = 1;
		
		// Slot 0 is never assigned and stays 0, and slots 1 through 11 hold their own index,
		// giving 12 bytes in all.
		val_dc_luminance = new byte[12];
		val_dc_luminance[1] = 1;
		val_dc_luminance[2] = 2;
		val_dc_luminance[3] = 3;
		val_dc_luminance[4] = 4;
		val_dc_luminance[5] = 5;
		val_dc_luminance[6] = 6;
		val_dc_luminance[7] = 7;
		val_dc_luminance[8] = 8;
		val_dc_luminance[9] = 9;
		val_dc_luminance[10] = 10;
		val_dc_luminance[11] = 11;
		
		// Slots 1, 13 and 14 are left at their zero default, while the other 14 of the 17 slots
		// are set explicitly.
		bits_ac_luminance = new byte[17];
		bits_ac_luminance[0] = 16;
		bits_ac_luminance[2] = 2;
		bits_ac_luminance[3] = 1;
		bits_ac_luminance[4] = 3;
		bits_ac_luminance[5] = 3;
		bits_ac_luminance[6] = 2;
		bits_ac_luminance[7] = 4;
		bits_ac_luminance[8] = 3;
		bits_ac_luminance[9] = 5;
		bits_ac_luminance[10] = 5;
		bits_ac_luminance[11] = 4;
		bits_ac_luminance[12] = 4;
		bits_ac_luminance[15] = 1;
		bits_ac_luminance[16] = 125;
		
		// Slot 3 is skipped below and stays 0, so the array holds a zero at both index 3 and
		// nowhere else among the 162 assigned positions except by default.
		val_ac_luminance = new byte[162];
		val_ac_luminance[0] = 1;
		val_ac_luminance[1] = 2;
		val_ac_luminance[2] = 3;
		val_ac_luminance[4] = 4;
		val_ac_luminance[5] = 17;
		val_ac_luminance[6] = 5;
		val_ac_luminance[7] = 18;
		val_ac_luminance[8] = 33;
		val_ac_luminance[9] = 49;
		val_ac_luminance[10] = 65;
		val_ac_luminance[11] = 6;
		val_ac_luminance[12] = 19;
		val_ac_luminance[13] = 81;
		val_ac_luminance[14] = 97;
		val_ac_luminance[15] = 7;
		val_ac_luminance[16] = 34;
		val_ac_luminance[17] = 113;
		val_ac_luminance[18] = 20;
		val_ac_luminance[19] = 50;
		// Java bytes are signed, so any value above 127 has to be written as a negative literal; a
		// reader that needs the unsigned value must mask with 0xFF, for example -127 & 0xFF gives
		// 129 and -6 & 0xFF gives 250.
		val_ac_luminance[20] = -127;
		val_ac_luminance[21] = -111;
		val_ac_luminance[22] = -95;
		val_ac_luminance[23] = 8;
		val_ac_luminance[24] = 35;
		val_ac_luminance[25] = 66;
		val_ac_luminance[26] = -79;
		val_ac_luminance[27] = -63;
		val_ac_luminance[28] = 21;
		val_ac_luminance[29] = 82;
		val_ac_luminance[30] = -47;
		val_ac_luminance[31] = -16;
		val_ac_luminance[32] = 36;
		val_ac_luminance[33] = 51;
		val_ac_luminance[34] = 98;
		val_ac_luminance[35] = 114;
		val_ac_luminance[36] = -126;
		val_ac_luminance[37] = 9;
		val_ac_luminance[38] = 10;
		val_ac_luminance[39] = 22;
		val_ac_luminance[40] = 23;
		val_ac_luminance[41] = 24;
		val_ac_luminance[42] = 25;
		val_ac_luminance[43] = 26;
		val_ac_luminance[44] = 37;
		val_ac_luminance[45] = 38;
		val_ac_luminance[46] = 39;
		val_ac_luminance[47] = 40;
		val_ac_luminance[48] = 41;
		val_ac_luminance[49] = 42;
		val_ac_luminance[50] = 52;
		val_ac_luminance[51] = 53;
		val_ac_luminance[52] = 54;
		val_ac_luminance[53] = 55;
		val_ac_luminance[54] = 56;
		val_ac_luminance[55] = 57;
		val_ac_luminance[56] = 58;
		val_ac_luminance[57] = 67;
		val_ac_luminance[58] = 68;
		val_ac_luminance[59] = 69;
		val_ac_luminance[60] = 70;
		val_ac_luminance[61] = 71;
		val_ac_luminance[62] = 72;
		val_ac_luminance[63] = 73;
		val_ac_luminance[64] = 74;
		val_ac_luminance[65] = 83;
		val_ac_luminance[66] = 84;
		val_ac_luminance[67] = 85;
		val_ac_luminance[68] = 86;
		val_ac_luminance[69] = 87;
		val_ac_luminance[70] = 88;
		val_ac_luminance[71] = 89;
		val_ac_luminance[72] = 90;
		val_ac_luminance[73] = 99;
		val_ac_luminance[74] = 100;
		val_ac_luminance[75] = 101;
		val_ac_luminance[76] = 102;
		val_ac_luminance[77] = 103;
		val_ac_luminance[78] = 104;
		val_ac_luminance[79] = 105;
		val_ac_luminance[80] = 106;
		val_ac_luminance[81] = 115;
		val_ac_luminance[82] = 116;
		val_ac_luminance[83] = 117;
		val_ac_luminance[84] = 118;
		val_ac_luminance[85] = 119;
		val_ac_luminance[86] = 120;
		val_ac_luminance[87] = 121;
		val_ac_luminance[88] = 122;
		val_ac_luminance[89] = -125;
		val_ac_luminance[90] = -124;
		val_ac_luminance[91] = -123;
		val_ac_luminance[92] = -122;
		val_ac_luminance[93] = -121;
		val_ac_luminance[94] = -120;
		val_ac_luminance[95] = -119;
		val_ac_luminance[96] = -118;
		val_ac_luminance[97] = -110;
		val_ac_luminance[98] = -109;
		val_ac_luminance[99] = -108;
		val_ac_luminance[100] = -107;
		val_ac_luminance[101] = -106;
		val_ac_luminance[102] = -105;
		val_ac_luminance[103] = -104;
		val_ac_luminance[104] = -103;
		val_ac_luminance[105] = -102;
		val_ac_luminance[106] = -94;
		val_ac_luminance[107] = -93;
		val_ac_luminance[108] = -92;
		val_ac_luminance[109] = -91;
		val_ac_luminance[110] = -90;
		val_ac_luminance[111] = -89;
		val_ac_luminance[112] = -88;
		val_ac_luminance[113] = -87;
		val_ac_luminance[114] = -86;
		val_ac_luminance[115] = -78;
		val_ac_luminance[116] = -77;
		val_ac_luminance[117] = -76;
		val_ac_luminance[118] = -75;
		val_ac_luminance[119] = -74;
		val_ac_luminance[120] = -73;
		val_ac_luminance[121] = -72;
		val_ac_luminance[122] = -71;
		val_ac_luminance[123] = -70;
		val_ac_luminance[124] = -62;
		val_ac_luminance[125] = -61;
		val_ac_luminance[126] = -60;
		val_ac_luminance[127] = -59;
		val_ac_luminance[128] = -58;
		val_ac_luminance[129] = -57;
		val_ac_luminance[130] = -56;
		val_ac_luminance[131] = -55;
		val_ac_luminance[132] = -54;
		val_ac_luminance[133] = -46;
		val_ac_luminance[134] = -45;
		val_ac_luminance[135] = -44;
		val_ac_luminance[136] = -43;
		val_ac_luminance[137] = -42;
		val_ac_luminance[138] = -41;
		val_ac_luminance[139] = -40;
		val_ac_luminance[140] = -39;
		val_ac_luminance[141] = -38;
		val_ac_luminance[142] = -31;
		val_ac_luminance[143] = -30;
		val_ac_luminance[144] = -29;
		val_ac_luminance[145] = -28;
		val_ac_luminance[146] = -27;
		val_ac_luminance[147] = -26;
		val_ac_luminance[148] = -25;
		val_ac_luminance[149] = -24;
		val_ac_luminance[150] = -23;
		val_ac_luminance[151] = -22;
		val_ac_luminance[152] = -15;
		val_ac_luminance[153] = -14;
		val_ac_luminance[154] = -13;
		val_ac_luminance[155] = -12;
		val_ac_luminance[156] = -11;
		val_ac_luminance[157] = -10;
		val_ac_luminance[158] = -9;
		val_ac_luminance[159] = -8;
		val_ac_luminance[160] = -7;
		val_ac_luminance[161] = -6;
		
		// Unlike the luminance counterpart, slot 0 is set here; slots 1 and 12 through 16 stay at
		// zero.
		bits_dc_chrominance = new byte[17];
		bits_dc_chrominance[0] = 1;
		bits_dc_chrominance[2] = 3;
		bits_dc_chrominance[3] = 1;
		bits_dc_chrominance[4] = 1;
		bits_dc_chrominance[5] = 1;
		bits_dc_chrominance[6] = 1;
		bits_dc_chrominance[7] = 1;
		bits_dc_chrominance[8] = 1;
		bits_dc_chrominance[9] = 1;
		bits_dc_chrominance[10] = 1;
		bits_dc_chrominance[11] = 1;
		
		// Same length and contents as val_dc_luminance: slot 0 left at zero and slots 1 through 11
		// equal to their index.
		val_dc_chrominance = new byte[12];
		val_dc_chrominance[1] = 1;
		val_dc_chrominance[2] = 2;
		val_dc_chrominance[3] = 3;
		val_dc_chrominance[4] = 4;
		val_dc_chrominance[5] = 5;
		val_dc_chrominance[6] = 6;
		val_dc_chrominance[7] = 7;
		val_dc_chrominance[8] = 8;
		val_dc_chrominance[9] = 9;
		val_dc_chrominance[10] = 10;
		val_dc_chrominance[11] = 11;
		
		// Only slots 1 and 13 keep the zero default here; the last slot carries the largest count
		// in the array.
		bits_ac_chrominance = new byte[17];
		bits_ac_chrominance[0] = 17;
		bits_ac_chrominance[2] = 2;
		bits_ac_chrominance[3] = 1;
		bits_ac_chrominance[4] = 2;
		bits_ac_chrominance[5] = 4;
		bits_ac_chrominance[6] = 4;
		bits_ac_chrominance[7] = 3;
		bits_ac_chrominance[8] = 4;
		bits_ac_chrominance[9] = 7;
		bits_ac_chrominance[10] = 5;
		bits_ac_chrominance[11] = 4;
		bits_ac_chrominance[12] = 4;
		bits_ac_chrominance[14] = 1;
		bits_ac_chrominance[15] = 2;
		bits_ac_chrominance[16] = 119;
		
		// Slot 0 is not assigned and stays 0, whereas slots 1 through 161 all receive explicit
		// values below.
		val_ac_chrominance = new byte[162];
		val_ac_chrominance[1] = 1;
		val_ac_chrominance[2] = 2;
		val_ac_chrominance[3] = 3;
		val_ac_chrominance[4] = 17;
		val_ac_chrominance[5] = 4;
		val_ac_chrominance[6] = 5;
		val_ac_chrominance[7] = 33;
		val_ac_chrominance[8] = 49;
		val_ac_chrominance[9] = 6;
		val_ac_chrominance[10] = 18;
		val_ac_chrominance[11] = 65;
		val_ac_chrominance[12] = 81;
		val_ac_chrominance[13] = 7;
		val_ac_chrominance[14] = 97;
		val_ac_chrominance[15] = 113;
		val_ac_chrominance[16] = 19;
		val_ac_chrominance[17] = 34;
		val_ac_chrominance[18] = 50;
		val_ac_chrominance[19] = -127;
		val_ac_chrominance[20] = 8;
		val_ac_chrominance[21] = 20;
		val_ac_chrominance[22] = 66;
		val_ac_chrominance[23] = -111;
		val_ac_chrominance[24] = -95;
		val_ac_chrominance[25] = -79;
		val_ac_chrominance[26] = -63;
		val_ac_chrominance[27] = 9;
		val_ac_chrominance[28] = 35;
		val_ac_chrominance[29] = 51;
		val_ac_chrominance[30] = 82;
		val_ac_chrominance[31] = -16;
		val_ac_chrominance[32] = 21;
		val_ac_chrominance[33] = 98;
		val_ac_chrominance[34] = 114;
		val_ac_chrominance[35] = -47;
		val_ac_chrominance[36] = 10;
		val_ac_chrominance[37] = 22;
		val_ac_chrominance[38] = 36;
		val_ac_chrominance[39] = 52;
		val_ac_chrominance[40] = -31;
		val_ac_chrominance[41] = 37;
		val_ac_chrominance[42] = -15;
		val_ac_chrominance[43] = 23;
		val_ac_chrominance[44] = 24;
		val_ac_chrominance[45] = 25;
		val_ac_chrominance[46] = 26;
		val_ac_chrominance[47] = 38;
		val_ac_chrominance[48] = 39;
		val_ac_chrominance[49] = 40;
		val_ac_chrominance[50] = 41;
		val_ac_chrominance[51] = 42;
		val_ac_chrominance[52] = 53;
		val_ac_chrominance[53] = 54;
		val_ac_chrominance[54] = 55;
		val_ac_chrominance[55] = 56;
		val_ac_chrominance[56] = 57;
		val_ac_chrominance[57] = 58;
		val_ac_chrominance[58] = 67;
		val_ac_chrominance[59] = 68;
		val_ac_chrominance[60] = 69;
		val_ac_chrominance[61] = 70;
		val_ac_chrominance[62] = 71;
		val_ac_chrominance[63] = 72;
		val_ac_chrominance[64] = 73;
		val_ac_chrominance[65] = 74;
		val_ac_chrominance[66] = 83;
		val_ac_chrominance[67] = 84;
		val_ac_chrominance[68] = 85;
		val_ac_chrominance[69] = 86;
		val_ac_chrominance[70] = 87;
		val_ac_chrominance[71] = 88;
		val_ac_chrominance[72] = 89;
		val_ac_chrominance[73] = 90;
		val_ac_chrominance[74] = 99;
		val_ac_chrominance[75] = 100;
		val_ac_chrominance[76] = 101;
		val_ac_chrominance[77] = 102;
		val_ac_chrominance[78] = 103;
		val_ac_chrominance[79] = 104;
		val_ac_chrominance[80] = 105;
		val_ac_chrominance[81] = 106;
		val_ac_chrominance[82] = 115;
		val_ac_chrominance[83] = 116;
		val_ac_chrominance[84] = 117;
		val_ac_chrominance[85] = 118;
		val_ac_chrominance[86] = 119;
		val_ac_chrominance[87] = 120;
		val_ac_chrominance[88] = 121;
		val_ac_chrominance[89] = 122;
		val_ac_chrominance[90] = -126;
		val_ac_chrominance[91] = -125;
		val_ac_chrominance[92] = -124;
		val_ac_chrominance[93] = -123;
		val_ac_chrominance[94] = -122;
		val_ac_chrominance[95] = -121;
		val_ac_chrominance[96] = -120;
		val_ac_chrominance[97] = -119;
		val_ac_chrominance[98] = -118;
		val_ac_chrominance[99] = -110;
		val_ac_chrominance[100] = -109;
		val_ac_chrominance[101] = -108;
		val_ac_chrominance[102] = -107;
		val_ac_chrominance[103] = -106;
		val_ac_chrominance[104] = -105;
		val_ac_chrominance[105] = -104;
		val_ac_chrominance[106] = -103;
		val_ac_chrominance[107] = -102;
		val_ac_chrominance[108] = -94;
		val_ac_chrominance[109] = -93;
		val_ac_chrominance[110] = -92;
		val_ac_chrominance[111] = -91;
		val_ac_chrominance[112] = -90;
		val_ac_chrominance[113] = -89;
		val_ac_chrominance[114] = -88;
		val_ac_chrominance[115] = -87;
		val_ac_chrominance[116] = -86;
		val_ac_chrominance[117] = -78;
		val_ac_chrominance[118] = -77;
		val_ac_chrominance[119] = -76;
		val_ac_chrominance[120] = -75;
		val_ac_chrominance[121] = -74;
		val_ac_chrominance[122] = -73;
		val_ac_chrominance[123] = -72;
		val_ac_chrominance[124] = -71;
		val_ac_chrominance[125] = -70;
		val_ac_chrominance[126] = -62;
		val_ac_chrominance[127] = -61;
		val_ac_chrominance[128] = -60;
		val_ac_chrominance[129] = -59;
		val_ac_chrominance[130] = -58;
		val_ac_chrominance[131] = -57;
		val_ac_chrominance[132] = -56;
		val_ac_chrominance[133] = -55;
		val_ac_chrominance[134] = -54;
		val_ac_chrominance[135] = -46;
		val_ac_chrominance[136] = -45;
		val_ac_chrominance[137] = -44;
		val_ac_chrominance[138] = -43;
		val_ac_chrominance[139] = -42;
		val_ac_chrominance[140] = -41;
		val_ac_chrominance[141] = -40;
		val_ac_chrominance[142] = -39;
		val_ac_chrominance[143] = -38;
		val_ac_chrominance[144] = -30;
		val_ac_chrominance[145] = -29;
		val_ac_chrominance[146] = -28;
		val_ac_chrominance[147] = -27;
		val_ac_chrominance[148] = -26;
		val_ac_chrominance[149] = -25;
		val_ac_chrominance[150] = -24;
		val_ac_chrominance[151] = -23;
		val_ac_chrominance[152] = -22;
		val_ac_chrominance[153] = -14;
		val_ac_chrominance[154] = -13;
		val_ac_chrominance[155] = -12;
		val_ac_chrominance[156] = -11;
		val_ac_chrominance[157] = -10;
		val_ac_chrominance[158] = -9;
		val_ac_chrominance[159] = -8;
		val_ac_chrominance[160] = -7;
		val_ac_chrominance[161] = -6;
		
	}
	
	/**
	 * Returns the exact number of bytes getHuffmanTable writes, so a caller can size its buffer:
	 * 17 + 12 + 17 + 162 per luminance group is 208, the chrominance group adds another 208, for
	 * 416.
	 */
	public static int getHuffmanTableLen() {
		// The terms are added in a different order than getHuffmanTable copies the arrays, which
		// is harmless because only the total matters here; if an array is added or removed, both
		// methods must be changed together.
		return (bits_dc_luminance.length + val_dc_luminance.length 
			  + bits_dc_chrominance.length + val_dc_chrominance.length
			  + bits_ac_luminance.length + val_ac_luminance.length
			  + bits_ac_chrominance.length + val_ac_chrominance.length);
	}
	
	/**
	 * Fills the first 416 bytes of the caller's buffer and leaves any bytes after that untouched;
	 * a buffer shorter than getHuffmanTableLen() makes System.arraycopy throw
	 * IndexOutOfBoundsException partway through, and a null buffer throws NullPointerException.
	 */
	public static void getHuffmanTable(byte[] huffmanTable) {
		
		// Running write position, advanced by each array's length after it is copied so the next
		// array lands directly after it with no gaps.
		int huffmanTableOffset = 0;
		
		// First block at offset 0, ending at 17.
		System.arraycopy(bits_dc_luminance, 0, huffmanTable, huffmanTableOffset, bits_dc_luminance.length);
		huffmanTableOffset += bits_dc_luminance.length;
		
		// Written at offset 17, ending at 29.
		System.arraycopy(val_dc_luminance, 0, huffmanTable, huffmanTableOffset, val_dc_luminance.length);
		huffmanTableOffset += val_dc_luminance.length;
		
		// Written at offset 29, ending at 46.
		System.arraycopy(bits_ac_luminance, 0, huffmanTable, huffmanTableOffset, bits_ac_luminance.length);
		huffmanTableOffset += bits_ac_luminance.length;
		
		// Written at offset 46; being the longest array, it pushes the offset to 208, where the
		// luminance half ends.
		System.arraycopy(val_ac_luminance, 0, huffmanTable, huffmanTableOffset, val_ac_luminance.length);
		huffmanTableOffset += val_ac_luminance.length;
		
		// The chrominance half starts at offset 208 and repeats the luminance layout: a 17-byte
		// array, then 12, then 17, then 162.
		System.arraycopy(bits_dc_chrominance, 0, huffmanTable, huffmanTableOffset, bits_dc_chrominance.length);
		huffmanTableOffset += bits_dc_chrominance.length;

		// Written at offset 225, ending at 237.
		System.arraycopy(val_dc_chrominance, 0, huffmanTable, huffmanTableOffset, val_dc_chrominance.length);
		huffmanTableOffset += val_dc_chrominance.length;
		
		// Written at offset 237, ending at 254.
		System.arraycopy(bits_ac_chrominance, 0, huffmanTable, huffmanTableOffset, bits_ac_chrominance.length);
		huffmanTableOffset += bits_ac_chrominance.length;
		
		// Final copy from offset 254 to 416; the offset is not advanced afterwards because nothing
		// follows it.
		System.arraycopy(val_ac_chrominance, 0, huffmanTable, huffmanTableOffset, val_ac_chrominance.length);
	}

}
