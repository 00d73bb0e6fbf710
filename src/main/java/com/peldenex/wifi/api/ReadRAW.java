/*
 * Locates an embedded preview image inside a camera RAW file, using a ByteBuffer that holds the
 * file's leading bytes, and reports its file offset and length in Offset and Size. The constructor
 * tries the CIFF layout first, then the Fuji header, then a TIFF byte-order mark. For TIFF it
 * walks IFDs recursively, following EXIF, sub-IFD and maker-note links, and fills two small
 * offset/count tables before picking the larger image. For CIFF it only sets ReadPosition and
 * NeedReadData; the caller must then read the file from ReadPosition into a second buffer and call
 * set_ciff_buffer. IsFindJPG reports whether Offset and Size hold a result.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadRAW {
	
	/**
	 * Window size of 256 KiB: sub-IFD pointers at or above it are not parsed against the header
	 * buffer, and for CIFF files it is the length of the tail window that ReadPosition points to.
	 */
	public static final int BufferSize = 256*1024;
	
	/**
	 * Of these tag IDs, TiffParseIFD acts only on Make, StripOffsets, StripByteCounts, SubIFDs,
	 * JPEGInterchangeFormat and its length, plus EXIF and the literal tags 0x2E and 0x927C.
	 */
	private static final short TIF_NEW_SUBFILETYPE		=254;	/* subfile data descriptor */
	private static final short TIF_SUB_FILETYPE		=255;	/* +kind of data in subfile */
	private static final short TIF_IMAGE_WIDTH			=256;	/* image width in pixels */
	private static final short TIF_IMAGE_LENGTH			=257;	/* image height in pixels */
	private static final short TIF_BITS_PER_SAMPLE		=258;	/* bits per channel (sample) */
	private static final short TIF_COMPRESSION			=259;	/* data compression technique */
	private static final short TIF_PHOTOMETRIC			=262;	/* photometric interpretation */
	private static final short TIF_THRESHHOLDING		=263;	/* +thresholding used on data */
	private static final short TIF_CELL_WIDTH			=264;	/* +dithering matrix width */
	private static final short TIF_CELL_LENGTH			=265;	/* +dithering matrix height */
	private static final short TIF_FILL_ORDER			=266;	/* data order within a byte */
	private static final short TIF_DOCUMENT_NAME		=269;	/* name of doc. image is from */
	private static final short TIF_IMAGE_DESC			=270;	/* info about image */
	private static final short TIF_MAKE				=271;	/* scanner manufacturer name */
	private static final short TIF_MODEL				=272;	/* scanner model name/number */
	private static final short TIF_STRIP_OFFSETS		=273;	/* offsets to data strips */
	private static final short TIF_ORIENTATION			=274;	/* +image orientation */
	private static final short TIF_SAMPLES_PER_PIXEL		=277;	/* samples per pixel */
	private static final short TIF_ROWS_PER_STRIP		=278;	/* rows per strip of data */
	private static final short TIF_STRIP_BYTE_COUNTS	=279;	/* bytes counts for strips */
	private static final short TIF_MIN_SAMPLE_VALUE		=280;	/* +minimum sample value */
	private static final short TIF_MAX_SAMPLE_VALUE		=281;	/* maximum sample value */
	private static final short TIF_X_RESOLUTION			=282;	/* pixels/resolution in x */
	private static final short TIF_Y_RESOLUTION			=283;	/* pixels/resolution in y */
	private static final short TIF_PLANAR_CONFIG		=284;	/* storage organization */
	private static final short TIF_PAGE_NAME			=285;	/* page name image is from */
	private static final short TIF_X_POSITION			=286;	/* x page offset of image lhs */
	private static final short TIF_Y_POSITION			=287;	/* y page offset of image lhs */
	private static final short TIF_FREE_OFFSETS		=288;	/* +byte offset to free block */
	private static final short TIF_FREE_BYTE_COUNTS	=289;	/* +sizes of free blocks */
	private static final short TIF_GRAY_RESPONSE_UNIT	=290;	/* gray scale curve accuracy */
	private static final short TIF_GRAY_RESPONSE_CURVE	=291;	/* gray scale response curve */
	private static final short TIF_T4_OPTIONS			=292;	/* 32-bit flags for T.4 */
	private static final short TIF_T6_OPTIONS			=293;	/* 32-bit flags for T.6 */
	private static final short TIF_RESOLUTION_UNIT		=296;	/* units of resolutions */
	private static final short TIF_PAGE_NUMBER			=297;	/* page numbers of multi-page */
	private static final short TIF_TRANSFER_FUNCTION	=301;	/* colorimetry info */
	private static final short TIF_SOFTWARE			=305;	/* name & release */
	private static final short TIF_DATE_TIME			=306;	/* creation date and time */
	private static final short TIF_ARTIST				=315;	/* creator of image */
	private static final short TIF_HOST_COMPUTER		=316;	/* machine where created */
	private static final short TIF_PREDICTOR			=317;	/* prediction scheme w/ LZW */
	private static final short TIF_WHITE_POINT			=318;	/* image white point */
	private static final short TIF_PRIMARY_CHROMATICITIES =319; /* primary chromaticities */
	private static final short TIF_COLOR_MAP			=320;	/* RGB map for pallette image */
	private static final short TIF_HALFTONE_HINTS		=321;	/* highlight+shadow info */
	private static final short TIF_TILE_WIDTH			=322;	/* rows/data tile */
	private static final short TIF_TILE_LENGTH			=323;	/* cols/data tile */
	private static final short TIF_TILE_OFFSETS		=324;	/* offsets to data tiles */
	private static final short TIF_TILE_BYTE_COUNTS	=325;	/* byte counts for tiles */
	private static final short TIF_BAD_FAX_LINES		=326;	/* lines w/ wrong pixel count */
	private static final short TIF_CLEAN_FAX_DATA		=327;	/* regenerated line info */
	private static final short TIF_CONSECUTIVE_BAD_FAX_LINES =328; /* max consecutive bad lines */
	private static final short TIF_SUB_IFDS			=330;	/* subimage descriptors */
	private static final short TIF_INK_SET				=332;	/* inks in separated image */
	private static final short TIF_INK_NAMES			=333;	/* ascii names of inks */
	private static final short TIF_NUMBER_INKS			=334;	/* number of inks */
	private static final short TIF_DOT_RANGE			=336;	/* 0% and 100% dot codes */
	private static final short TIF_TARGET_PRINTER		=337;	/* separation target */
	private static final short TIF_EXTRA_SAMPLES		=338;	/* info about extra samples */
	private static final short TIF_SAMPLE_FORMAT		=339;	/* data sample format */
	private static final short TIF_SMIN_SAMPLE_VALUE	=340;	/* variable MinSampleValue */
	private static final short TIF_SMAX_SAMPLE_VALUE	=341;	/* variable MaxSampleValue */
	private static final short TIF_TRANSFER_RANGE		=342;	/* gamut-mapped image range */
	private static final short TIF_CLIP_PATH			=343;	/* clip path definition */
	private static final short TIF_X_CLIP_PATH_UNITS	=344;	/* units for clip path points */
	private static final short TIF_Y_CLIP_PATH_UNITS	=345;	/* units for clip path points */
	private static final short TIF_INDEXED				=346;	/* indexed image flag */
	private static final short TIF_JPEG_TABLES			=347;	/* JPEG*/
	private static final short TIF_OPI_PROXY			=351;	/* OPI-related */

	/* tags 400-435 are from the TIFF/FX spec */
	private static final short TIF_GLOBAL_PARAMETERS_IFD	=400; /* TIFF/FX*/
	private static final short TIF_PROFILE_TYPE			=401; /* TIFF/FX*/
	private static final short TIF_FAX_PROFILE			=402; /* TIFF/FX*/
	private static final short TIF_CODIN_GMETHODS			=403; /* TIFF/FX*/
	private static final short TIF_VERSION_YEAR			=404; /* TIFF/FX*/
	private static final short TIF_MODE_NUMBER			=405; /* TIFF/FX*/
	private static final short TIF_DECODE					=433; /* TIFF/FX*/
	private static final short TIF_DEFAULT_IMAGE_COLOR	=434; /* TIFF/FX*/

	private static final short TIF_JPEG_PROC				=512;
	private static final short TIF_JPEG_INTERCHANGE_FMT	=513;
	private static final short TIF_JPEG_INTERCHANGE_FMT_LEN	=514;
	private static final short TIF_JPEG_RESTART_INTERVAL	=515;
	private static final short TIF_JPEG_LOSSLESS_PREDICTORS	=517;
	private static final short TIF_JPEG_POINT_TRANSFORMS	=518;
	private static final short TIF_JPEGQ_TABLES			=519;
	private static final short TIF_JPEG_DC_TABLES			=520;
	private static final short TIF_JPEG_AC_TABLES			=521;

	private static final short TIF_YCBCR_COEFFICIENTS		=529;	/* RGB -> YCbCr transform */
	private static final short TIF_YCBCR_SUBSAMPLING		=530;	/* YCbCr subsampling factors */
	private static final short TIF_YCBCR_POSITIONING		=531;	/* subsample positioning */
	private static final short TIF_REFERENCE_BLACK_WHITE	=532;	/* colorimetry info */

	private static final short TIF_STRIP_ROW_COUNTS	        =559;

	private static final short TIF_XMP					=700;

	/**
	 * These IDs exceed Short.MAX_VALUE (32767), so they are int; TiffParseIFD masks TagID to
	 * 0..65535 so that it can match them.
	 */
	private static final int TIF_COPYRIGHT                   =33432; /* Baseline */

	private static final int TIF_EXIF				= 34665;
	
	private static final int TIF_IMAGE_LAYER                 =34732;
	private static final int TIF_IMAGE_ID			      =32781;


	/* TIFF datatypes */
	private static final short TIF_BYTE				=1; /* BYTE */
	private static final short TIF_ASCII				=2; /* ASCII */
	private static final short TIF_SHORT				=3; /* SHORT */
	private static final short TIF_LONG				=4; /* LONG */
	private static final short TIF_RATIONAL			=5; /* RATIONAL */
	private static final short TIF_SBYTE				=6; /* SBYTE */
	private static final short TIF_UNDEFINED			=7; /* UNDEFINED */
	private static final short TIF_SSHORT				=8; /* SSHORT */
	private static final short TIF_SLONG				=9; /* SLONG */
	private static final short TIF_SRATIONAL			=10; /* SRATIONAL */
	private static final short TIF_FLOAT				=11; /* FLOAT */
	private static final short TIF_DOUBLE				=12; /* DOUBLE */

	/**
	 * Extensions that isSupportedRAWType matches case-insensitively against the text after the
	 * last dot.
	 */
	public static final String[]	SUPPORTED_IMAGE_TYPE={"RAW", "NRW", "CR2", "CRW","NEF","SR2", "ARW", "RAF", "RW2", "RWL"};
	
	/**
	 * Compared with the first two bytes of the file to choose the byte order for all later
	 * multi-byte reads.
	 */
	private String	INTEL_SIGNATURE = "II";
	private String	MOTO_SIGNATURE	= "MM";
	private String	FUJIFILM		= "FUJIFILM";
	/**
	 * Set only for CIFF files: the file position from which the caller should read the tail, so
	 * that the CIFF directory at the end of the file lands in the second buffer.
	 */
	public long  ReadPosition;
	/**
	 * Holds the file's leading bytes; file offsets taken from tags index it directly, so anything
	 * past its limit is out of reach.
	 */
	ByteBuffer buffer;
	private long FileSize;
	private FsFile fsfile;
	/**
	 * Second buffer, holding file bytes that start at ciff_buffer_position; parse_ciff subtracts
	 * that position from every file offset before reading.
	 */
	ByteBuffer ciff_buffer;
	private int ciff_buffer_position;
	/**
	 * True from CIFF detection until parse_ciff finds the 0x2007 entry; it tells the caller that a
	 * second read is needed.
	 */
	private boolean bNeedReadData;
	private boolean bFindJPG;
	public String RAW_Type;
	/**
	 * Copied into the order of every wrapped tag-data buffer and of the CIFF buffer, so that
	 * values decode the same way as in the header.
	 */
	private boolean bLITTLE_ENDIAN;
	private int FirstIfdOfst;
	/**
	 * Set by tag 0x2E; when true, the constructor skips its table-based selection, so the Offset
	 * and Size taken from that tag stand.
	 */
	private boolean bPanasonic;
	/**
	 * First five characters of the Make string; only "Canon" enables the strip-based fallback in
	 * the constructor.
	 */
	private String MakeString;
	/**
	 * Each table has two slots; the four counters are the next free slot, so at most two offsets
	 * and two counts are kept per table, one per IFD that carries the tag.
	 */
	public RAW_Info Strip;
	public RAW_Info JPEGImage;
	int StripOffsetListCnt;
	int StripCountListCnt;
	int JPEGImageOffsetListCnt;
	int JPEGImageCountListCnt;
	/**
	 * Recursion depth across nested IFDs: incremented on entry to TiffParseIFD and decremented on
	 * its normal exit, with a cap of 127.
	 */
	private int ifdDepth;
	/**
	 * Absolute file offset and byte length of the preview; Offset 0 is treated as "not found"
	 * after TIFF parsing.
	 */
	public int Offset;
	public int Size;
	public static final byte[] JpgHeader = {	(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0, (byte)0x00, (byte)0x10, (byte)0x4A, (byte)0x46,
    											(byte)0x49, (byte)0x46, (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x01, (byte)0x01, (byte)0x2C, 
    											(byte)0x01, (byte)0x2C, (byte)0x00, (byte)0x00	};
	/**
	 * nList keeps the count of the last offset tag seen, and OfstByteCounts keeps the buffer
	 * position of the last byte-count tag's value field.
	 */
	public class RAW_Info {
		public int[] CountList;
		public int[] OffsetList;
		public int OfstByteCounts;
		public int nList;
        public RAW_Info()
        {
        	CountList = new int[2];
        	CountList[0] = 0;
        	CountList[1] = 0;
			OffsetList = new int[2];
        	OffsetList[0] = 0;
        	OffsetList[1] = 0;
			OfstByteCounts = 0;
			nList = 0;
        }
	};
	/**
	 * Detection order matters: IsCIFF_SPEC runs first and already sets the buffer's byte order as
	 * a side effect, and IsFujiRAW then forces big-endian. An unknown signature returns early with
	 * RAW_Type left null and bFindJPG false.
	 */
	public ReadRAW(ByteBuffer bb, FsFile file) throws IOException {

		buffer =bb;		
		FileSize = file.getLength();
		fsfile = file;
		bNeedReadData = false;		
		bFindJPG = false;
		
		if( IsCIFF_SPEC() ) {
			RAW_Type= "CIFF_SPEC";
			DXTdebug.debug_raw( "IsCIFF_SPEC");
			bNeedReadData = true;
		} else if( IsFujiRAW() ) {
			DXTdebug.debug_raw( "IsFujiRAW");
			bFindJPG = true;			
		} else {								
			byte[] IntelMotoFileSignature = new byte[2];		
			buffer.position(0);		
			buffer.get(IntelMotoFileSignature);		
			String IntelMotoFileSignatureString = new String (IntelMotoFileSignature);
			bLITTLE_ENDIAN = false;
			
			if ( IntelMotoFileSignatureString.equals(INTEL_SIGNATURE)  ) {				
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				bLITTLE_ENDIAN = true;
			}
			else if ( IntelMotoFileSignatureString.equals(MOTO_SIGNATURE)  ) {				
				buffer.order(ByteOrder.BIG_ENDIAN);
			} else {
				DXTdebug.debug_raw("Unknown Sig");
				return;
			}
			RAW_Type="TIFF_SPEC";
			DXTdebug.debug_raw("Dana: RAW_Type:" + RAW_Type);
			// In the TIFF header, bytes 0..1 are the order mark, 2..3 the magic number and 4..7
			// the first IFD offset, read here in the byte order chosen above.
			FirstIfdOfst =  buffer.getInt(4);
	
			if (RAW_Type.equals("TIFF_SPEC") ) {				
				bPanasonic = false;
				Strip = new RAW_Info();
				JPEGImage = new RAW_Info();
				StripOffsetListCnt = 0;
				StripCountListCnt = 0;
				JPEGImageOffsetListCnt = 0;
				JPEGImageCountListCnt = 0;
				TiffParseIFD(FirstIfdOfst);
	
				// With two JPEG entries, the slot with the larger byte count wins, for example
				// counts 8000 and 1200000 pick slot 1; equal counts also pick slot 1. Strips are
				// used only when no JPEG entry exists and Make begins with "Canon".
				if (!bPanasonic) {
					if ( 0 < JPEGImage.nList ) {			
						DXTdebug.debug_raw("Dana: RAW JPEGImage");				
						if( 1 < JPEGImageOffsetListCnt) {
							if (JPEGImage.CountList[0] > JPEGImage.CountList[1]) {
								Offset = JPEGImage.OffsetList[0];
								Size = JPEGImage.CountList[0];						
								DXTdebug.debug_raw("Dana: CountList[0]");				
							} else {
								Offset = JPEGImage.OffsetList[1];
								Size = JPEGImage.CountList[1];
							}
						} else {
							DXTdebug.debug_raw("Dana: JPEGImageOffsetListCnt:" + JPEGImageOffsetListCnt);				
							Offset = JPEGImage.OffsetList[0];
							Size = JPEGImage.CountList[0];
						}
						bFindJPG = true;			
					} else if ( "Canon".equals(MakeString) && 0 < Strip.nList ) {				
						DXTdebug.debug_raw("Dana: RAW Strip");				
	
						if( 1 < StripOffsetListCnt) {
							if (Strip.CountList[0] > Strip.CountList[1]) {
								Offset = Strip.OffsetList[0];
								Size = Strip.CountList[0];						
							} else {
								Offset = Strip.OffsetList[1];
								Size = Strip.CountList[1];
							}
						} else {
							Offset = Strip.OffsetList[0];
							Size = Strip.CountList[0];
						}
						bFindJPG = true;			
					}
					// Offset defaults to 0, and a tag may also yield 0; either way no usable
					// preview was found.
					if( Offset==0 ) bFindJPG = false;
				}				
			} else if (RAW_Type.equals("CIFF_SPEC") ) {
				buffer.getInt(2);				
				byte[] Header = new byte[8];
				buffer.position(6);		
				buffer.get(Header);
				new String(Header).equals("HEAPCCDR");
			}
		}
	}


	/**
	 * Each IFD is a 16-bit entry count followed by 12-byte entries: tag 2, type 2, count 4, then a
	 * 4-byte value or pointer. The method always returns 0 and reports its results only through
	 * fields. It returns at once, without parsing, when the depth exceeds 127 or the offset leaves
	 * no room for the count.
	 */
	int TiffParseIFD(int FirstIfdOfst) throws IOException {
		short	NumIfds;
		int TagID;
		short TagType;
		int TagCnt;
		int TagValue;	
		int TagOffset;
		if (ifdDepth > 0x7f || FirstIfdOfst < 0 || FirstIfdOfst > buffer.limit() - 2) return 0;
		ifdDepth++;
		// getShort is signed, so a count above 32767 reads as negative and the loop does not run.
		NumIfds = buffer.getShort(FirstIfdOfst);
		TagOffset = FirstIfdOfst + 2;
	
		while(NumIfds-- > 0) {
			// Stops when a full 12-byte entry would run past the buffer limit.
			if (TagOffset > buffer.limit() - 12) break;
			// The mask makes the tag unsigned, so IDs such as 0x927C and 34665 can match their
			// cases.
			TagID = buffer.getShort(TagOffset);TagID &= 0xFFFF;
			TagType = buffer.getShort(TagOffset+2);
			TagCnt = buffer.getInt(TagOffset+4);
			TagOffset += 8;
			TagValue = buffer.getInt(TagOffset);
	
			DXTdebug.debug_raw("Dana: TagID:" + TagID + " TagType:" + TagType + " TagCnt:" + TagCnt);		
			switch( TagID )	{			
			// The value field is taken directly as the file offset and the count as the length;
			// bPanasonic then keeps the constructor from overriding them.
			case 0x2E: // embedded preview image
				if ( TagType == 7 ) {
					Offset = TagValue;
					Size = TagCnt ;
					bFindJPG = true;
					bPanasonic = true;
				}
				break;
			case TIF_MAKE: {
				byte[] temp;	String tempString;   		      		
	    		// The string is read from the offset held in the value field, dropping the final
	    		// terminator byte; for example, "NIKON CORPORATION" with its terminator has count
	    		// 18, reads 17 bytes and stores "NIKON".
	    		if (TagCnt < 1 || !isTagCountInBuffer(TagCnt, 1)) break;
	    		buffer.position(TagValue);
	    		temp  = new byte[ TagCnt-1 ];
	    		buffer.get(temp);
		    	tempString = new String(temp);    		
		    	DXTdebug.debug_raw("Dana: Make:" + tempString);
		   		if( tempString.length()> 5 )
		   			MakeString = tempString.substring(0, 5);
		   		else
		   			MakeString = tempString;
		   		break;
			}
			case TIF_STRIP_OFFSETS: {		
				// Only the first offset of the tag is kept. If the tag's type is SHORT,
				// TiffGetTagData copies nothing for a 4-byte request, so pdata stays zeroed and 0
				// is recorded.
				if (!isTagCountInBuffer(TagCnt, 4) || StripOffsetListCnt >= Strip.OffsetList.length) break;
				Strip.nList = TagCnt;
			     byte[] pdata = new byte[TagCnt * 4];
			     TiffGetTagData(TagType, TagCnt, TagOffset, 4, TagCnt, pdata);
			     ByteBuffer pdataBuffer = ByteBuffer.wrap(pdata);
			      if (bLITTLE_ENDIAN) {
			    	  pdataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			      } else {
			    	  pdataBuffer.order(ByteOrder.BIG_ENDIAN); 
			      }
			      Strip.OffsetList[StripOffsetListCnt] = pdataBuffer.getInt();		      
			      StripOffsetListCnt++; 
			      break;
			}
			case TIF_STRIP_BYTE_COUNTS: {
				// The value-field position is recorded before the guard, so it updates even when
				// both count slots are already full.
				Strip.OfstByteCounts = TagOffset;
				if (!isTagCountInBuffer(TagCnt, 4) || StripCountListCnt >= Strip.CountList.length) break;

			     byte[] pdata = new byte[TagCnt * 4];
			     TiffGetTagData(TagType, TagCnt, TagOffset, 4, TagCnt, pdata);
			     ByteBuffer pdataBuffer = ByteBuffer.wrap(pdata);
			      if (bLITTLE_ENDIAN) {
			    	  pdataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			      } else {
			    	  pdataBuffer.order(ByteOrder.BIG_ENDIAN); 
			      }
			      Strip.CountList[StripCountListCnt] = pdataBuffer.getInt();		      
			      StripCountListCnt++; 		
			      break;
			}
			case TIF_EXIF: {
				// The value field holds the EXIF IFD offset; 0x40000 equals BufferSize, and
				// TiffParseIFD still rejects offsets past the buffer's actual limit.
				int exifIfdOffset =  buffer.getInt(TagOffset);
				DXTdebug.debug_raw("Dana: TIF_EXIF exifIfdOffset:" + exifIfdOffset);				
	            if( exifIfdOffset < 0x40000)
	            	TiffParseIFD( exifIfdOffset );
				break;
			}
			case TIF_SUB_IFDS: {	         	  
				if (!isTagCountInBuffer(TagCnt, 4)) break;
			     byte[] pdata = new byte[TagCnt * 4];
			     TiffGetTagData(TagType, TagCnt, TagOffset, 4, TagCnt, pdata);
			     ByteBuffer pdataBuffer = ByteBuffer.wrap(pdata);
			      if (bLITTLE_ENDIAN) {
			    	  pdataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			      } else {
			    	  pdataBuffer.order(ByteOrder.BIG_ENDIAN); 
			      }			      
			      // Pointers are decoded in file byte order; the explicit position call leaves the
			      // buffer where getInt already put it, at the next 4-byte slot.
			      int[] SubIFD_PTR = new int[TagCnt];
			      for( int x = 0, i=0 ; i < TagCnt ; i++, x= x+4 ) {
			    	 SubIFD_PTR[i] = pdataBuffer.getInt();
			    	 pdataBuffer.position(x+4);
			      }
			      for( int n = 0; n < TagCnt; n++ ) {		     
			    	  // Pointers below BufferSize are parsed against the header buffer; a negative
			    	  // pointer also passes this test but is rejected by TiffParseIFD's own bounds
			    	  // check.
			    	  if( SubIFD_PTR[n] < ReadRAW.BufferSize) 
			    		  TiffParseIFD(SubIFD_PTR[n]);
			    	  else {
			    		  DXTdebug.debug_raw("Out of Buffer Size");
			    		  ByteBuffer RAW_Buffer = ByteBuffer.allocate(ReadRAW.BufferSize);
			    		  fsfile.read(SubIFD_PTR[n], RAW_Buffer);
			    	  }
			      } 
				  break;
			}
			case TIF_JPEG_INTERCHANGE_FMT:
				DXTdebug.debug_raw("Dana: TIF_JPEG_INTERCHANGE_FMT");
				// Same pattern as StripOffsets: the first offset of each JPEGInterchangeFormat tag
				// fills the next of the two slots.
				if (!isTagCountInBuffer(TagCnt, 4) || JPEGImageOffsetListCnt >= JPEGImage.OffsetList.length) break;
				JPEGImage.nList = TagCnt;
			    byte[] pdata = new byte[TagCnt * 4];
			    TiffGetTagData(TagType, TagCnt, TagOffset, 4, TagCnt, pdata);
			     ByteBuffer pdataBuffer = ByteBuffer.wrap(pdata);
			      if (bLITTLE_ENDIAN) {
			    	  pdataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			      } else {
			    	  pdataBuffer.order(ByteOrder.BIG_ENDIAN); 
			      }
			      JPEGImage.OffsetList[JPEGImageOffsetListCnt] = pdataBuffer.getInt();		      
			      JPEGImageOffsetListCnt++; 					
				break;
			case TIF_JPEG_INTERCHANGE_FMT_LEN:
				JPEGImage.OfstByteCounts = TagOffset;
				if (!isTagCountInBuffer(TagCnt, 4) || JPEGImageCountListCnt >= JPEGImage.CountList.length) break;
			     // pdata and pdataBuffer are the variables declared in the previous case; switch
			     // cases share one scope, so they are reassigned here rather than redeclared.
			     pdata = new byte[TagCnt * 4];
			     TiffGetTagData(TagType, TagCnt, TagOffset, 4, TagCnt, pdata);
			     pdataBuffer = ByteBuffer.wrap(pdata);
			      if (bLITTLE_ENDIAN) {
			    	  pdataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			      } else {
			    	  pdataBuffer.order(ByteOrder.BIG_ENDIAN); 
			      }
			      JPEGImage.CountList[JPEGImageCountListCnt] = pdataBuffer.getInt();		      
			      JPEGImageCountListCnt++; 					
				break;
			// The value field holds the maker note's file offset.
			case 0x927C: // maker note
			      parse_makernote(TagValue, 0);
			      break;
			default:
			      break;
			} 
			// Moves past the 4-byte value field, so that together with the earlier 8 each entry
			// advances by exactly 12 bytes.
			TagOffset += 4;
		} 		
		ifdDepth--;
		return 0;
	}

	/**
	 * Dividing the limit instead of multiplying the count avoids int overflow; with a limit of
	 * 262144 and sizeOf 4, counts 0..65536 pass.
	 */
	private boolean isTagCountInBuffer(int count, int sizeOf) {
		return count >= 0 && count <= buffer.limit() / sizeOf;
	}

	/**
	 * Copies the raw bytes of a tag value into pData without byte swapping, reading inline when
	 * the value fits in 4 bytes and through the pointer otherwise, with the element count clamped
	 * to DataCnt. It returns 0 for handled types and 1 for any other type or a zero denominator.
	 */
	int TiffGetTagData(int tagType, int TagCnt, int iTagOfst, int DataSizeOf, int DataCnt, byte[] pData) {
		switch( tagType) {
			case TIF_BYTE:
			case TIF_SBYTE:			
			case TIF_UNDEFINED: 
				// More than four 1-byte values cannot fit in the 4-byte field, so the field is
				// read as a pointer.
				if (TagCnt > 4 ) {				
					iTagOfst = buffer.getInt(iTagOfst);				
				}					
				if (TagCnt > DataCnt ) TagCnt = DataCnt; 				
				buffer.position(iTagOfst);
				buffer.get(pData, 0, TagCnt);
				return 0;
			case TIF_ASCII:
		        if (TagCnt > 4 ) iTagOfst = buffer.getInt(iTagOfst);				
		        if (TagCnt > DataCnt ) TagCnt = DataCnt;
				buffer.position(iTagOfst);
				buffer.get(pData, 0, TagCnt);
				return 0;
			case TIF_LONG: 
			case TIF_SLONG:
			case TIF_FLOAT:
				// One 4-byte value sits inline; two or more are reached through the pointer, and
				// TagCnt * 4 bytes are copied.
				if (TagCnt > 1 ) {				
					iTagOfst = buffer.getInt(iTagOfst);				
				}			
				if (TagCnt > DataCnt ) TagCnt = DataCnt;				
				buffer.position(iTagOfst);
				buffer.get(pData, 0, TagCnt * 4);				
				return 0;
			case TIF_SHORT: 
			case TIF_SSHORT:		
				// Two shorts fit inline. Bytes are copied only when the caller asks for 2-byte
				// elements; every caller in this class passes 4.
				if (TagCnt > 2 ) iTagOfst = buffer.getInt(iTagOfst);				
				if (TagCnt > DataCnt ) TagCnt = DataCnt;
				if (DataSizeOf == 2) {
					buffer.position(iTagOfst);
					buffer.get(pData, 0, TagCnt * 2);
				}
				return 0;
			// Rationals are 8 bytes each, so they are always behind a pointer. Each
			// numerator/denominator pair becomes the truncated quotient narrowed to a byte; for
			// example, 300/1 gives 300, stored as 44. A zero denominator returns 1 and leaves
			// earlier bytes already written.
			case TIF_RATIONAL: {
				iTagOfst = buffer.getInt(iTagOfst);
				double value;
				int a;
				if (TagCnt > DataCnt ) TagCnt = DataCnt;
				for( int i = 0, n = 0; i < TagCnt ; i++) {			
					buffer.position(iTagOfst);
					value = buffer.getInt(iTagOfst);iTagOfst+=4;
					buffer.position(iTagOfst);
					a = buffer.getInt(iTagOfst);iTagOfst+=4;					
					if ( a != 0 ) {
						pData[n++] = (byte) (value / a);
					} else {
						return 1;
					}
				}
		   }					
		   return 0;
		}
		return 1;
	}

	/**
	 * Skips a 10-byte prefix and expects an embedded TIFF header there, whose magic number 42 sits
	 * at offset+2. It is read in the outer file's byte order, so the note is parsed only when both
	 * orders agree. IFD offsets inside the note are relative to that embedded header.
	 */
	private void parse_makernote(int base, int uptag) throws IOException {	
		int offset = base + 10; 
		int index = offset;
		int c =  buffer.getShort(index);
		int d = buffer.getShort(index+2);
	
		if (d==42 ) {    
			index = buffer.getInt(index+4)+offset;
			DXTdebug.debug_raw("makernote index:" + index);	    
	
			short nextifdlist = buffer.getShort(index);
			index +=2;	    
			while (nextifdlist-- > 0) {
				int TagID = buffer.getShort(index);TagID &= 0xFFFF;
				short TagType = buffer.getShort(index+2);
				int TagCnt = buffer.getInt(index+4);
				index += 8;
				int TagValue = buffer.getInt(index);
				DXTdebug.debug_raw("makernote: TagID:" + TagID + " TagType:" + TagType + " TagCnt:" + TagCnt);		
				
				// Only ever called with uptag 0, so the keys here are plain tag IDs.
				switch( ( uptag << 16 ) | TagID )		
				{		
				// Tags 0x81 and 0x100 with type UNDEFINED give a preview whose offset is relative
				// to the embedded header, so offset is added to form a file offset.
				case 0x0081:				
				case 0x0100:
					if (TagType == 7) { //Image Data	   
						Offset =  offset + TagValue;
						Size = TagCnt; 	
						bFindJPG = true;
						DXTdebug.debug_raw("bFindJPG:" + TagID);   		   					
					}
					break;
				case 0x0280:
					if (TagType == 1) { //Image Data	   
						Offset = offset + TagValue; 
						Size = TagCnt; 			
						bFindJPG = true;
						DXTdebug.debug_raw("bFindJPG: 0x280");   		   					
					}
					break;
				// The nested IFD is parsed by TiffParseIFD, which may append JPEG offsets. idx
				// starts at the count held before the call, so only newly added entries are
				// rebased; for example, a new slot value of 0x2000 with offset 0x3000 becomes
				// 0x5000. Zero slots are skipped.
				case 0x0011:
					DXTdebug.debug_raw("makernote TagValue:" + TagValue);					
					short idx = 0;
					idx = (short) JPEGImageOffsetListCnt;
					TiffParseIFD(offset + TagValue);
					// offsets found in the maker note IFD are relative to its base
					for( ; idx < 2; idx++ ) {
						if( 0 < JPEGImage.OffsetList[idx] )
							JPEGImage.OffsetList[idx] = JPEGImage.OffsetList[idx] + offset;
					}
					break;		
				}
				
				// Moves past the value field to the next 12-byte entry.
				index += 4;		    	
			} 		
		}	
	}

	/**
	 * Matches "FUJIFILM" in the first 8 bytes, then reads the preview offset and length as
	 * big-endian ints at bytes 84 and 88. The 0x78 comparison only logs.
	 */
	private boolean IsFujiRAW() {
		boolean temp = false;
		byte[] Header = new byte[8];
		buffer.position(0);		
		buffer.get(Header);				
		if ( new String(Header).equals(FUJIFILM) ) {	    
			temp = true;
			buffer.order(ByteOrder.BIG_ENDIAN);
			Offset = buffer.getInt(84);
			Size = buffer.getInt(88);
			if ( Offset > 0x78 ) {
				DXTdebug.debug_raw("FujiRAW Offset > 120");
			}
		}
		return temp;
	}


	/**
	 * The byte order set here persists even when the HEAPCCDR check at bytes 6..13 fails. For a
	 * match, ReadPosition starts a BufferSize tail window: a 1,000,000-byte file gives 1,000,000 −
	 * 262,144 = 737,856, and files up to 262,144 bytes give 0.
	 */
	private boolean IsCIFF_SPEC() {
		boolean temp = false;
		
		byte[] IntelMotoFileSignature = new byte[2];		
		buffer.position(0);		
		buffer.get(IntelMotoFileSignature);		
		String IntelMotoFileSignatureString = new String (IntelMotoFileSignature);					
		if ( IntelMotoFileSignatureString.equals(INTEL_SIGNATURE) ) {
			bLITTLE_ENDIAN = true;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		else if ( IntelMotoFileSignatureString.equals(MOTO_SIGNATURE)  ) {				
			bLITTLE_ENDIAN = false;
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			return temp;
		}
		
		byte[] Header = new byte[8];
		buffer.position(6);		
		buffer.get(Header);		
		if ( new String(Header).equals("HEAPCCDR") ) {
			DXTdebug.debug_raw("Dana: FileSize:" + FileSize);
			if ( FileSize <= ReadRAW.BufferSize ) {
				ReadPosition = FileSize - FileSize;				
			} else {
				ReadPosition = FileSize - ReadRAW.BufferSize;
			}			
			temp = true;		
		}
		return temp;
	}

	/**
	 * Must be called after the constructor has detected CIFF, with a buffer whose first byte is
	 * file position CIFF_ReadPosition. The int cast wraps positions above Integer.MAX_VALUE. The
	 * int at byte 2 of the header buffer is taken as the root heap's start, and the heap extends
	 * to end of file.
	 */
	public void set_ciff_buffer(long CIFF_ReadPosition, ByteBuffer buffer ) {
		ciff_buffer = buffer; 
		ciff_buffer_position = (int) CIFF_ReadPosition;
	    if (bLITTLE_ENDIAN) {
	    	ciff_buffer.order(ByteOrder.LITTLE_ENDIAN);
	    } else {
	    	ciff_buffer.order(ByteOrder.BIG_ENDIAN); 
	    }		
	    int offset_ = this.buffer.getInt(2);		 
		parse_ciff( offset_, FileSize - offset_, 0);			
		
	}

	/**
	 * A heap's last 4 bytes give its directory offset relative to the heap start. The directory is
	 * a 16-bit record count followed by 10-byte records: tag 2, length 4, offset 4. For example,
	 * offset 26 with l 999974 reads index 999996, which with window start 737856 is buffer index
	 * 262140, so the whole heap tail must lie inside ciff_buffer.
	 */
	private void parse_ciff(int offset, long l, int depth)  {
		int index;
		short nrecs;
		short ciff_tag;
		int ciff_l;
	  
	    int Temp;
	    int dir0;
		DXTdebug.debug_raw("Dana: offset:" + offset + " l:" + l);
	    /*parse_ciff handles nested CIFFs so header is not necessarily at the beginning.*/

	    /* read newHeap->dirOffset (last 4 bytes of CIFF block ), */
		index = (int) (offset + l - 4);	    
	    dir0 = ciff_buffer.getInt(index - ciff_buffer_position );	    	
	    Temp = offset + dir0;
	    DXTdebug.debug_raw("Dana: tboff:" + Temp);	    
	    nrecs      = ciff_buffer.getShort(Temp - ciff_buffer_position );
	    DXTdebug.debug_raw("Dana: nrecs:" + nrecs);	    
	    index = Temp + 2; 
	    // Rejects record counts or depths above 127 when both are non-negative; a negative count
	    // passes but the loop then does not run.
	    if ((nrecs | depth) > 0x7f) return;

	    while (nrecs-- > 0) {
	    	DXTdebug.debug_raw("Dana: index:" + index);	    
	    	ciff_tag   = ciff_buffer.getShort(index - ciff_buffer_position );
	      	ciff_l   = ciff_buffer.getInt(index + 2 - ciff_buffer_position );	      
  			Temp = index + 10;
			index = ciff_buffer.getInt(index + 6 - ciff_buffer_position ) + offset;
			DXTdebug.debug_raw("Dana: index:" + index);	    
	        /*DirectoryEntry CRW_DE_TYPE_MASK for nested heaps*/
	        if (((ciff_tag >> 8 )+ 8 | 8) == 0x38)  
	        {
	        	parse_ciff( index, ciff_l, depth+1 );
	        }
	        
	        
	      	// The first 0x2007 entry in a heap ends that heap's scan and clears bNeedReadData;
	      	// index here is already the entry's file offset.
	      	if ( ciff_tag == 0x2007 ) {
	      		Offset = index;
	    		Size = ciff_l;
	    		bFindJPG = true;
	    		bNeedReadData = false;
	        	return;	           
	      	}	 	       
	       // Temp was saved as the record start plus 10 before index was overwritten with the
	       // entry's data offset, so the scan resumes at the next record.
	       index = Temp;
		}
	}
  
	/**
	 * With no dot, lastIndexOf gives -1 and the whole name is compared; "IMG_0001.cr2" yields
	 * "cr2", which matches "CR2".
	 */
	public static boolean isSupportedRAWType(String entry) {
		String extension;

		int i = entry.lastIndexOf('.'); extension = entry.substring(i+1);

		for (int x=0; x< SUPPORTED_IMAGE_TYPE.length ; x++)
			if (extension.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[x]) == true) return true;

		return false;

	}

	
	/**
	 * Replaces everything from the last dot with ".jpg", so "DSC_1.NEF" becomes "DSC_1.jpg"; a
	 * name without a dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public static String RAWtoJPG(String entry) {

		String extension;
		int i = entry.lastIndexOf('.'); extension = entry.substring(0, i);

		extension = extension + ".jpg";

		return extension;
	}

	/**
	 * True means the caller must read from ReadPosition and pass that data to set_ciff_buffer
	 * before Offset and Size are known.
	 */
	public boolean NeedReadData() {
		return bNeedReadData;
	}
	/**
	 * True once Offset and Size describe a preview; the TIFF path clears it again when Offset ends
	 * up 0.
	 */
	public boolean IsFindJPG() {
		return bFindJPG;
	}
}
