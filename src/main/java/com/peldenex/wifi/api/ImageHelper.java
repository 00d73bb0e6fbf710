/*
 * Linear scans over raw image bytes for fixed marker patterns: TIFF byte-order headers and JPEG
 * markers such as start and end of image, APP1, DQT and SOF0. Each method returns the index of the
 * first match at or after its start, or -1, and bytes are masked with 0xff so they compare as
 * unsigned values.
 */
package com.peldenex.wifi.api;

public class ImageHelper {
	/**
	 * Matches the little-endian TIFF header II, 42, 0; with the bound c < size - 4, a header
	 * starting exactly at size - 4 is not found.
	 */
	public static int searchTIFF(byte[] data, int size, int startIndex) {
		for(int c = startIndex ; c < size - 4 ; c++) {
			if((data[c] & 0xff) == 'I') {
				if( 
						(data[c + 1] & 0xff) == 'I' &&
						(data[c + 2] & 0xff) == 42 &&
						(data[c + 3] & 0xff) == 0){
					return c;
				}
			}
		}
		return -1;
	}

	/**
	 * Big-endian counterpart that matches MM, 0, 42.
	 */
	public static int searchTIFF_M(byte[] data, int size, int startIndex) {
		for(int c = startIndex ; c < size - 4 ; c++) {
			if((data[c] & 0xff) == 'M') {
				if( 
						(data[c + 1] & 0xff) == 'M' &&
						(data[c + 2] & 0xff) == 0 &&
						(data[c + 3] & 0xff) == 42){
					return c;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Requires the start-of-image marker directly followed by APP1 and returns c + 6, past the
	 * four marker bytes and the two-byte length, so a match at 0 returns 6.
	 */
	public static int searchExif(byte[]data, int fileSize) {
		for(int c = 0; c < fileSize - 4; c++) {
			if((data[c] & 0xff) == 0xff) {
				if((data[c + 1] & 0xff) == 0xd8) {
					if((data[c + 2] & 0xff) == 0xff) {
						if((data[c + 3] & 0xff) == 0xe1) {
							return c + 6;
						}
					}
				}
			}
		}
		return -1;
	}
	
	public static int searchFFD8(byte[]data, int fileSize) {
		for(int c = 0; c < fileSize - 1; c++) {
			if((data[c] & 0xff) == 0xff) {
				if((data[c + 1] & 0xff) == 0xd8) {
					return c;
				}
			}
		}
		return -1;
	}
	
	public static int searchFFD8FFDB(byte[]data, int fileSize) {
		for(int c = 0; c < fileSize - 4; c++) {
			if((data[c] & 0xff) == 0xff) {
				if((data[c + 1] & 0xff) == 0xd8) {
					if((data[c + 2] & 0xff) == 0xff) {
						if((data[c + 3] & 0xff) == 0xdb) {
							return c;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Tries only start positions 0 to 31 and reads up to index 34, so data needs at least 35
	 * bytes.
	 */
	public static int searchJFIF(byte[]data) {
		for(int c = 0; c < 32; c++) {
			if((data[c] & 0xff) == 'J') {
				if((data[c + 1] & 0xff) == 'F') {
					if((data[c + 2] & 0xff) == 'I') {
						if((data[c + 3] & 0xff) == 'F') {
							return c;
						}
					}
				}
			}
		}
		return -1;
	}
	
	public static int searchFFDB(byte[]data, int startIndex, int fileSize) {
		for(int c = startIndex; c < fileSize - 2; c++) {
			if((data[c] & 0xff) == 0xff) {
				if((data[c + 1] & 0xff) == 0xdb) {
					return c;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Finds the end-of-image marker, starting at startIndex.
	 */
	public static int searchFFD9(byte[]data, int startIndex, int fileSize) {
		for(int c = startIndex; c < fileSize - 1; c++) {
			if((data[c] & 0xff) == 0xff) {
				if((data[c + 1] & 0xff) == 0xd9) {
					return c;
				}
			}
		}
		return -1;
	}
	
	public static int searchFFC0(byte[]data, int startIndex, int fileSize) {
		for(int c = startIndex; c < fileSize - 2; c++) {
			if((data[c] & 0xff) == 0xff) {
				if((data[c + 1] & 0xff) == 0xc0) {
					return c;
				}
			}
		}
		return -1;
	}
}
