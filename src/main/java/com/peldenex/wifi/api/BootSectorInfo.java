/*
 * Decodes a FAT boot sector from a raw byte array into public fields, once, in the constructor.
 * The offset and length constants say where each field sits. setData copies byte strings with
 * System.arraycopy, reads single-byte fields directly, and builds multi-byte numbers through
 * bytetoint_LittleEndian. The FAT12/16 extended fields and the FAT32 extended fields both start at
 * offset 36 and are decoded from the same bytes. Only one group is meaningful for a given volume,
 * and the caller chooses which to read.
 */
package com.peldenex.wifi.api;

public class BootSectorInfo {

	/**
	 * Offsets and lengths are in bytes from the start of the sector; the fields up to offset 35
	 * are common to every FAT variant.
	 */
	final int BS_jmpBoot_Offset       = 0; 
	final int BS_jmpBoot_Len          = 3; 
	final int BS_OEMName_Offset       = 3; 
	final int BS_OEMName_Len          = 8; 

	final int BPB_BytsPerSec_Offset   = 11; 
	final int BPB_BytsPerSec_Len      = 2; 
	final int BPB_SecPerClus_Offset   = 13; 
	final int BPB_SecPerClus_Len      = 1; 
	final int BPB_RsvdSecCnt_Offset   = 14; 
	final int BPB_RsvdSecCnt_Len      = 2; 
	final int BPB_NumFATs_Offset      = 16; 
	final int BPB_NumFATs_Len         = 1; 
	final int BPB_RootEntCnt_Offset   = 17; 
	final int BPB_RootEntCnt_Len      = 2; 
	final int BPB_TotSec16_Offset     = 19; 
	final int BPB_TotSec16_Len        = 2; 
	final int BPB_Media_Offset        = 21; 
	final int BPB_Media_Len           = 1; 
	final int BPB_FATSz16_Offset      = 22; 
	final int BPB_FATSz16_Len         = 2; 
	final int BPB_SecPerTrk_Offset    = 24; 
	final int BPB_SecPerTrk_Len       = 2; 
	final int BPB_NumHeads_Offset     = 26; 
	final int BPB_NumHeads_Len        = 2; 
	final int BPB_HiddSec_Offset      = 28; 
	final int BPB_HiddSec_Len         = 4; 
	final int BPB_TotSec32_Offset     = 32; 
	final int BPB_TotSec32_Len        = 4; 

	/**
	 * FAT12/16 extended fields; they start at offset 36, the same bytes the FAT32 group below
	 * reuses.
	 */
	final int BS_DrvNum_Offset        = 36; 
	final int BS_DrvNum_Len           = 1; 
	final int BS_Reserved1_Offset     = 37; 
	final int BS_Reserved1_Len        = 1; 
	final int BS_BootSig_Offset       = 38; 
	final int BS_BootSig_Len          = 1; 
	final int BS_VolID_Offset         = 39; 
	final int BS_VolID_Len            = 4; 
	final int BS_VolLab_Offset        = 43; 
	final int BS_VolLab_Len           = 11; 
	final int BS_FilSysType_Offset    = 54; 
	final int BS_FilSysType_Len       = 8; 


	/**
	 * FAT32 extended fields, overlapping the group above from offset 36; the last one ends at byte
	 * 90 (82 + 8), so setData needs at least 90 bytes of input.
	 */
	final int BPB_FATSz32_Offset	  = 36;
	final int BPB_FATSz32_Len    	  = 4;            
	final int BPB_ExtFlags_Offset     = 40;
	final int BPB_ExtFlags_Len  	  = 2;            
	final int BPB_FSVer_Offset     	  = 42;
	final int BPB_FSVer_Len   	      = 2;            
	final int BPB_RootClus_Offset     = 44;
	final int BPB_RootClus_Len  	  = 4;            
	final int BPB_FSInfo_Offset     = 48; // FSI Sector
	final int BPB_FSInfo_Len  	      = 2;            
	final int BPB_BkBootSec_Offset    = 50;
	final int BPB_BkBootSec_Len  	  = 2;            
	final int BPB_Reserved_Offset     = 52;
	final int BPB_Reserved_Len		  = 12;            
	final int BPB_DrvNum_Offset       = 64;
	final int BPB_DrvNum_Len		  = 1;            
	final int BS_Reserved32_Offset    = 65;
	final int BS_Reserved32_Len    	  = 1;            
	final int BS_BootSig32_Offset	  = 66;
	final int BS_BootSig32_Len    	  = 1;            
	final int BS_VolID32_Offset	  	  = 67; 
	final int BS_VolID32_Len    	  = 4;            
	final int BS_VolLab32_Offset      = 71; 
	final int BS_VolLab32_Len    	  = 11;            
	final int BS_FilSysType32_Offset  = 82; 
	final int BS_FilSysType32_Len	  = 8;            


	/**
	 * Decoded values; every field keeps its initial value if setData receives an empty array.
	 */
	public byte[] BS_jmpBoot  = new byte[BS_jmpBoot_Len]; 
	public byte[] BS_OEMName = new byte[BS_OEMName_Len]; 
	public int BPB_BytsPerSec = 0; 
	public byte BPB_SecPerClus = 0; 
	public int BPB_RsvdSecCnt = 0; 
	/**
	 * Starts at 2 rather than 0, and that is the value left when the input array is empty.
	 */
	public byte BPB_NumFATs = 2; 
	public int BPB_RootEntCnt = 0; 
	public int BPB_TotSec16 = 0; 
	public byte  BPB_Media = 0; 
	public int BPB_FATSz16 = 0; 
	public int BPB_SecPerTrk = 0; 
	public int BPB_NumHeads = 0; 
	public int BPB_HiddSec = 0; 
	public int BPB_TotSec32 = 0; 
	public byte BS_DrvNum = 0; 
	public byte BS_Reserved1 = 0; 
	public byte BS_BootSig = 0; 
	public int BS_VolID = 0; 
	public byte[]  BS_VolLab = new byte[BS_VolLab_Len]; 
	public byte[]  BS_FilSysType = new byte[BS_FilSysType_Len]; 
	public int  BPB_FATSz32 = 0;
	public int  BPB_ExtFlags = 0;
	public int  BPB_FSVer = 0;
	public int  BPB_RootClus = 0;
	public int  BPB_FSInfo = 0;
	public int  BPB_BkBootSec = 0;
	public byte[] BPB_Reserved = new byte[BPB_Reserved_Len];
	public byte  BPB_DrvNum = 0;
	public byte  BS_Reserved32 = 0;
	public byte  BS_BootSig32 = 0;
	public int  BS_VolID32 = 0;
	public byte[]  BS_VolLab32 = new byte[BS_VolLab32_Len]; 
	public byte[]  BS_FilSysType32 = new byte[BS_FilSysType32_Len]; 


	public BootSectorInfo(byte[] data){
		setData(data);
	}

	private void setData(byte[] data){
		// An empty array leaves every field at its default; a non-empty array shorter than 90
		// bytes makes one of the reads below throw ArrayIndexOutOfBoundsException.
		if(data.length ==0 ){
			return;
		}else{
			System.arraycopy(data, BS_jmpBoot_Offset, this.BS_jmpBoot, 0, BS_jmpBoot_Len);
			System.arraycopy(data, BS_OEMName_Offset, this.BS_OEMName, 0, BS_OEMName_Len);

			this.BPB_BytsPerSec = bytetoint_LittleEndian(data, BPB_BytsPerSec_Offset, BPB_BytsPerSec_Len); 
			// Single-byte fields are stored as signed Java bytes, so stored values from 0x80 to
			// 0xFF read back negative; for example, 0x80 sectors per cluster becomes -128.
			this.BPB_SecPerClus = data[BPB_SecPerClus_Offset]; 
			this.BPB_RsvdSecCnt = bytetoint_LittleEndian(data, BPB_RsvdSecCnt_Offset, BPB_RsvdSecCnt_Len); 
			this.BPB_NumFATs = data[BPB_NumFATs_Offset]; 
			this.BPB_RootEntCnt = bytetoint_LittleEndian(data, BPB_RootEntCnt_Offset, BPB_RootEntCnt_Len); 
			this.BPB_TotSec16 = bytetoint_LittleEndian(data, BPB_TotSec16_Offset, BPB_TotSec16_Len); 
			this.BPB_Media = data[BPB_Media_Offset];
			this.BPB_FATSz16 = bytetoint_LittleEndian(data, BPB_FATSz16_Offset, BPB_FATSz16_Len); 
			this.BPB_SecPerTrk = bytetoint_LittleEndian(data, BPB_SecPerTrk_Offset, BPB_SecPerTrk_Len); 
			this.BPB_NumHeads = bytetoint_LittleEndian(data, BPB_NumHeads_Offset, BPB_NumHeads_Len); 
			this.BPB_HiddSec = bytetoint_LittleEndian(data, BPB_HiddSec_Offset, BPB_HiddSec_Len); 
			this.BPB_TotSec32 = bytetoint_LittleEndian(data, BPB_TotSec32_Offset, BPB_TotSec32_Len);

			this.BS_DrvNum = data[BS_DrvNum_Offset]; 
			this.BS_Reserved1 = data[BS_Reserved1_Offset]; 
			this.BS_BootSig = data[BS_BootSig_Offset]; 
			this.BS_VolID = bytetoint_LittleEndian(data, BS_VolID_Offset, BS_VolID_Len); 		
			System.arraycopy(data, BS_VolLab_Offset, this.BS_VolLab, 0, BS_VolLab_Len);
			System.arraycopy(data, BS_FilSysType_Offset, this.BS_FilSysType, 0, BS_FilSysType_Len);

			// Decoded unconditionally; on a FAT12/16 volume these fields hold the FAT12/16
			// extended bytes read in a different layout, not FAT32 values.
			this.BPB_FATSz32 =  bytetoint_LittleEndian(data, BPB_FATSz32_Offset,BPB_FATSz32_Len);
			this.BPB_ExtFlags = bytetoint_LittleEndian(data, BPB_ExtFlags_Offset,BPB_ExtFlags_Len);;
			this.BPB_FSVer = bytetoint_LittleEndian(data, BPB_FSVer_Offset,BPB_FSVer_Len);
			this.BPB_RootClus = bytetoint_LittleEndian(data, BPB_RootClus_Offset,BPB_RootClus_Len);
			this.BPB_FSInfo = bytetoint_LittleEndian(data, BPB_FSInfo_Offset,BPB_FSInfo_Len);
			this.BPB_BkBootSec = bytetoint_LittleEndian(data, BPB_BkBootSec_Offset,BPB_BkBootSec_Len);
			this.BPB_DrvNum = data[BPB_DrvNum_Offset];
			this.BS_Reserved32 = data[BS_Reserved32_Offset];
			this.BS_BootSig32 = data[BS_BootSig32_Offset];
			this.BS_VolID32 = bytetoint_LittleEndian(data, BS_VolID32_Offset,BS_VolID32_Len);
			System.arraycopy(data, BS_VolLab32_Offset, this.BS_VolLab32, 0, BS_VolLab32_Len);
			System.arraycopy(data, BS_FilSysType32_Offset, this.BS_FilSysType32, 0, BS_FilSysType32_Len);	

		}
	}
	
	/**
	 * Builds a number from length bytes starting at Start_Index, least significant byte first, by
	 * walking from the last byte down and shifting left 8 bits at each step. Example: bytes 0x00,
	 * 0x02 at offset 11 give value 0x02 at i=1, then 0x0200 at i=0, so 512. With length 4, a top
	 * byte of 0x80 or more sets the int sign bit and the result is negative; lengths above 4 shift
	 * the earliest bytes out.
	 */
	private int bytetoint_LittleEndian(byte[] data, int Start_Index, final int length){
		int value = 0;        
		for (int i = length - 1; i >= 0; i--)
		{
			value = (value << 8) | (data[Start_Index + i]&0xFF);
		}
		return value;
	}
}
