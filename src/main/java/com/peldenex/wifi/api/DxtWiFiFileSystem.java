/*
 * Parses a FAT boot sector into the geometry needed to address clusters on a card. createWithBPB
 * copies the sector bytes and identifies the format: exFAT from the name at offset 3, FAT12, FAT16
 * or FAT32 from the type strings. It then derives root-directory size, first data sector, cluster
 * count, FAT entry width and end-of-chain marker, and returns null for exFAT or an unrecognised
 * type. The FAT table bytes arrive separately through setFatLink.
 */
package com.peldenex.wifi.api;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DxtWiFiFileSystem {
	public static final int FORMAT_FAT12 = 1;
	public static final int FORMAT_FAT16 = 2;
	public static final int FORMAT_FAT32 = 3;
	public static final int FORMAT_EXFAT = 4;
	public static final int FORMAT_UNKNOWN = -1;
	public int format = FORMAT_UNKNOWN;

	int fatLinkSizePerSector = 4096 / 16;

	int sectorsPerCluster;
	int sectorsPerFAT;
	int reservedSectors;
	int maxCluster;
	int baseClusterNo = 2;
	int rootClusterNo = 1;
	/**
	 * Bytes per FAT entry: 2 unless the boot sector is FAT32, where parseInfo sets 4.
	 */
	int clusIdxSizeOfFatLink = 2;

	int firstDataSector;
	int countofClusters;
	byte[] fatLink;
	int dataLBA;

	/**
	 * Holds 1024 bytes; a BPB array longer than that makes put throw BufferOverflowException.
	 */
	ByteBuffer bootSector = ByteBuffer.allocate(1024);
	BootSectorInfo bootSectorInfo;
	
	int endOfLink = FAT16_EndOfLink;
	static final int FAT32_EndOfLink = 0xFFFFFFF;
	static final int FAT16_EndOfLink = 0xFFF8;
	static final int FAT12_EndOfLink = 0xFF8;
	
	int rootDirSectors;
	int dataSectors;
	int fsiLBA;
	int fatLBA;
	int totalSectors;
	
	static DxtWiFiFileSystem createWithBPB(byte[] bpb) throws IOException {
		DxtWiFiFileSystem tFS = new DxtWiFiFileSystem();

		boolean isGood = tFS.parseInfo(bpb);


		return isGood ? tFS : null;
	}
	
	private boolean parseInfo(byte[] bpb) {
		boolean isGood = false;
		bootSector.put(bpb);
		bootSectorInfo = new BootSectorInfo(bpb);
		

		// Order matters: exFAT is recognised by its name at offset 3, FAT12 and FAT16 by the type
		// string at offset 54, and FAT32 by the one at offset 82, where its larger BPB places it.
		if(new String(bpb, 3, 5).compareTo("EXFAT") == 0) {
			format = FORMAT_EXFAT;
			return false;
		}
		else if(new String(bpb, 54, 5).compareTo("FAT12") == 0) {
			format = FORMAT_FAT12;
		}
		else if(new String(bpb, 54, 5).compareTo("FAT16") == 0) {
			format = FORMAT_FAT16;
		}
		else if(new String(bpb, 82, 5).compareTo("FAT32") == 0) {
			format = FORMAT_FAT32;
		}
		else {
			DXTdebug.debug_trace("KTC: createWithBPB:unknown format");
			format = FORMAT_UNKNOWN;
			return false;
		}


		sectorsPerCluster = bootSectorInfo.BPB_SecPerClus;
		reservedSectors = bootSectorInfo.BPB_RsvdSecCnt;
		// Rounds up to whole sectors: 512 entries × 32 bytes = 16384, plus 511, divided by 512
		// gives 32; FAT32 stores 0 entries, giving 0, and a zero sector size throws
		// ArithmeticException.
		rootDirSectors = (bootSectorInfo.BPB_RootEntCnt * 32 + (bootSectorInfo.BPB_BytsPerSec - 1)) / bootSectorInfo.BPB_BytsPerSec;
		if(bootSectorInfo.BPB_FATSz16 == 0) {
			sectorsPerFAT = bootSectorInfo.BPB_FATSz32;
		}
		else {
			sectorsPerFAT = bootSectorInfo.BPB_FATSz16;
		}
		
		if(bootSectorInfo.BPB_TotSec16 == 0) {
			totalSectors = bootSectorInfo.BPB_TotSec32;
		}
		else {
			totalSectors = bootSectorInfo.BPB_TotSec16;
		}
		
		// Example: 1 reserved sector + 2 FATs × 32 sectors + 32 root sectors puts data at sector
		// 97.
		firstDataSector = reservedSectors + bootSectorInfo.BPB_NumFATs * sectorsPerFAT + rootDirSectors;
		// Equals totalSectors minus firstDataSector: 65536 − 97 = 65439 sectors, then ÷ 4 per
		// cluster = 16359 clusters with the remainder dropped; a zero BPB_SecPerClus throws
		// ArithmeticException.
		dataSectors = totalSectors - (bootSectorInfo.BPB_RsvdSecCnt + bootSectorInfo.BPB_NumFATs * sectorsPerFAT + rootDirSectors);
		countofClusters = dataSectors / bootSectorInfo.BPB_SecPerClus;

		
		
		if(isFAT32()) {
			fsiLBA = bootSectorInfo.BPB_FSInfo;
			
			rootClusterNo = 2;
			clusIdxSizeOfFatLink = 4;
			endOfLink = FAT32_EndOfLink;
		}
		else if(isFAT16()) {
			endOfLink = FAT16_EndOfLink;
		}
		else if(isFAT12()) {
			endOfLink = FAT12_EndOfLink;
		}

		// Data clusters are numbered from 2, so 16359 clusters give 16361.
		maxCluster = countofClusters + 2;
		
		isGood = true;


		return isGood;
	}

	

	void setFatLink(byte[] fatLink) {
		this.fatLink = fatLink;
	}
	

	public boolean isFAT32() {
		return format == FORMAT_FAT32;
	}

	public boolean isFAT16() {
		return format == FORMAT_FAT16;
	}
    public boolean isFAT12() {
		return format == FORMAT_FAT12;
	}
    public boolean isExFAT() {
		return format == FORMAT_EXFAT;
	}

    public void printFileSystem(boolean withFatLink) {
    	
    	
		DXTdebug.debug_trace("KTC:SDFileSystem:");
		DXTdebug.debug_trace("KTC:*********************");
		DXTdebug.debug_trace("KTC:\tformat:" + format); 
		DXTdebug.debug_trace("KTC:\tsectorsPerCluster:" + sectorsPerCluster); 
		DXTdebug.debug_trace("KTC:\treservedSectors:" + reservedSectors); 
		DXTdebug.debug_trace("KTC:\tsectorsPerFAT:" + sectorsPerFAT); 
		DXTdebug.debug_trace("KTC:\tfatlinksizepresector:" + fatLinkSizePerSector); 
		DXTdebug.debug_trace("KTC:\tbaseClusterNo:" + baseClusterNo); 
		DXTdebug.debug_trace("KTC:\trootClusterNo:" + rootClusterNo); 

		DXTdebug.debug_trace("KTC:*********************"); 
				
		
	}
	
}
