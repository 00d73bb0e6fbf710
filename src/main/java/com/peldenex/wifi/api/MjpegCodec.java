/*
 * Parses the start of an AVI file held in a byte array. It finds the stream layout, whether the
 * video is Motion JPEG, and where the first video frame lies, and it separately turns an index
 * chunk into a list of video frame positions. aviParser walks the top-level RIFF chunks and fills
 * a RiffAvi tree of inner records (header list, stream lists, junk, movi list), each keeping its
 * chunk offset and length. The struct classes decode fixed little-endian fields through
 * bytetoint_LittleEndian. When the buffer ends before a needed chunk, aviParser sets needMoreData
 * and needDataLen and returns. aviTableParser must run after aviParser, since it fills the
 * TableInfo that aviParser creates.
 */
package com.peldenex.wifi.api;

import java.util.ArrayList;

public class MjpegCodec {
	public static final String FILE_EXTENSION = "AVI";

	/**
	 * Bytes 0-3 and 8-11 of the buffer are joined and compared to this in aviParser, so a buffer
	 * passes only with the RIFF id followed by the 'AVI ' form type.
	 */
	public final String RIFF_AVI = "RIFFAVI ";
	public final String RIFF_AVIX = "RIFFAVIX";
	public final String LIST_HDRL = "LISThdrl";
	public final String LIST_STRL = "LISTstrl";
	public final String LIST_MOVI = "LISTmovi";
	public final String LIST_INFO = "LISTINFO";

	public final String aviHeader = "RIFF";
	public final String listHeader = "LIST";
	public final String hdrAVI = "AVI ";
	public final String hdrlHdr = "hdrl";
	public final String strHdr = "strl";
	public final String strhHdr = "strh";
	public final String MainAviHdr = "avih";
	public final String VideoHdr = "vids";
	public final String AudioHdr = "auds";
	public final String strfHdr = "strf";
	public final String mjpgCodecType = "mjpg";
	public final String junkHdr = "JUNK";
	public final String moviHdr = "movi";
	public final String InfoHdr = "INFO";

	/**
	 * Chunk ids that mark a video frame and an audio block; aviParser looks for the first video
	 * one inside movi, and aviTableParser uses both to decide each index entry's kind.
	 */
	public final String videoTag = "00dc";
	public final String audioTag = "01wb";

	// MainAVIHeader dwFlags
	public final int AVIF_HASINDEX = 0x00000010; // Index at end of file?
	public final int AVIF_MUSTUSEINDEX = 0x00000020;
	public final int AVIF_ISINTERLEAVED = 0x00000100;
	public final int AVIF_TRUSTCKTYPE = 0x00000800; // Use CKType to find key
													// frames?
	public final int AVIF_WASCAPTUREFILE = 0x00010000;
	public final int AVIF_COPYRIGHTED = 0x00020000;

	/**
	 * Built by aviParser only when the buffer starts as RIFF AVI and stays null otherwise;
	 * aviTableParser reads its tableInfo.
	 */
	public RiffAvi riffAvi = null;
	/**
	 * Set to true by aviParser once a video stream header names the handler exactly "mjpg",
	 * compared case-sensitively; nothing sets it back to false after construction.
	 */
	private boolean mjpgAviFormat = false;

	/**
	 * Set by aviParser when the header list or a movi chunk reaches past the buffer end;
	 * needDataLen then holds the total byte count, from the buffer start, that the chunk needs.
	 */
	public boolean needMoreData;
	public int needDataLen;

	public MjpegCodec() {
		riffAvi = null;
		mjpgAviFormat = false;
		needMoreData=false;
		needDataLen=0;
	}

	// helper function.
	private int bytetoint_LittleEndian(byte[] data, int offset, int size) {
		int result = 0;
		for (int i = size - 1; i >= 0; i--) {
			result <<= 8;
			result |= data[offset + i] & 0xff;

		}

		return result;
	}

	public class RiffAvi {
		public int offset;
		public int len;

		ListHdrl listHdrl;
		ListMovi listMovi;
		ArrayList<Junk> junks;

		TableInfo tableInfo;

		public RiffAvi(int offset, int len) {
			junks = new ArrayList<Junk>();
			this.offset = offset;
			this.len = len;
		}

	}

	/**
	 * Compares the text after the last dot, ignoring case, so "clip.avi" matches. With no dot,
	 * lastIndexOf gives -1, so the whole name is compared and only "avi" itself matches.
	 */
	public static boolean isAviExtension(String filename) {
		int dot = filename.lastIndexOf('.');
		return filename.substring(dot + 1).equalsIgnoreCase(FILE_EXTENSION);
	}

	public class TableInfo {
		public int offset;
		public int len;
		/**
		 * Filled by aviTableParser with video entries only, in index order; isVaild becomes true
		 * once a whole index chunk has been read.
		 */
		ArrayList<PlayIndex> PlayIndexs;
		private boolean isVaild;

		public TableInfo(int offset, int len) {
			PlayIndexs = new ArrayList<PlayIndex>();
			this.offset = offset;
			this.len = len;
			isVaild = false;
		}

		public void setIsVaild(boolean valid) {
			isVaild = valid;
		}

		public boolean getIsVaild() {
			return isVaild;
		}
	}

	/**
	 * Position and size of one frame. For firstFrame, offset is where the frame's chunk id sits in
	 * the parsed buffer; for index entries, it is the offset value stored in the entry.
	 */
	public class PlayIndex {
		public int offset;
		public int len;
		public boolean isVideo;

		public PlayIndex(boolean isVideo, int offset, int len) {
			this.offset = offset;
			this.len = len;
			this.isVideo = isVideo;
		}
	}

	public class ListHdrl {
		public int offset;
		public int len;
		MainAviHeader mainAviHeader;
		ArrayList<ListStrl> listStrls;
		Junk junk;

		public ListHdrl(int offset, int len) {
			listStrls = new ArrayList<ListStrl>();
			this.offset = offset;
			this.len = len;
		}

		/**
		 * Uses the first stream whose header is video, falling back to the first stream; needs
		 * mainAviHeader set and at least one stream list. Example: 300 frames, scale 1, rate 30
		 * give 10 seconds; 300 frames, scale 1001, rate 30000 give 300300 / 30000 = 10 after
		 * truncation. The long product keeps frames times scale from overflowing int, and a rate
		 * of zero throws ArithmeticException.
		 */
		public int getTotalTime() {
			AviStreamHeader video = listStrls.get(0).aviStreamHeader;
			for (ListStrl listStrl : listStrls) {
				if (listStrl.aviStreamHeader.isVideo) {
					video = listStrl.aviStreamHeader;
					break;
				}
			}
			// frames * scale / rate, so that a rate below one frame per second or a
			// fractional one gives the whole seconds of the clip
			int time = (int) ((long) mainAviHeader.dwTotalFrames * video.dwScale
					/ video.dwRate);
			return time;
		}
	}

	public class Junk {
		public int offset;
		public int len;

		public Junk(int offset, int len) {
			this.offset = offset;
			this.len = len;
		}
	}

	public class ListMovi {
		public int offset;
		public int len;
		PlayIndex firstFrame;

		public ListMovi(int offset, int len) {
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Field offsets within the avih payload. setStruct reads from index 0, so the array passed
	 * must start at the payload rather than the chunk header and hold at least 40 bytes.
	 */
	public class MainAviHeader {
		public int offset;
		public int len;
		// MainAviHeader contents
		public int dwMicroSecPerFrame;
		final int dwMicroSecPerFrameOffset = 0;

		public int dwMaxBytesPerSec;
		final int dwMaxBytesPerSecOffset = 4;

		public int dwPaddingGranularity;
		final int dwPaddingGranularityOffset = 8;

		public int dwFlags;
		final int dwFlagsOffset = 12;

		public int dwTotalFrames;
		final int dwTotalFramesOffset = 16;

		public int dwInitialFrames;
		final int dwInitialFramesOffset = 20;

		public int dwStreams;
		final int dwStreamsOffset = 24;

		public int dwSuggestedBufferSize;
		final int dwSuggestedBufferSizeOffset = 28;

		public int dwWidth;
		final int dwWidthOffset = 32;

		public int dwHeight;
		final int dwHeightOffset = 36;

		public MainAviHeader(int offset, int len, byte[] data) {
			this.offset = offset;
			this.len = len;
			setStruct(data);
		}

		public void setStruct(byte[] data) {
			dwMicroSecPerFrame = bytetoint_LittleEndian(data,
					dwMicroSecPerFrameOffset, 4);

			dwMaxBytesPerSec = bytetoint_LittleEndian(data,
					dwMaxBytesPerSecOffset, 4);

			dwPaddingGranularity = bytetoint_LittleEndian(data,
					dwPaddingGranularityOffset, 4);

			dwFlags = bytetoint_LittleEndian(data, dwFlagsOffset, 4);

			dwTotalFrames = bytetoint_LittleEndian(data, dwTotalFramesOffset, 4);

			dwInitialFrames = bytetoint_LittleEndian(data,
					dwInitialFramesOffset, 4);

			dwStreams = bytetoint_LittleEndian(data, dwStreamsOffset, 4);

			dwSuggestedBufferSize = bytetoint_LittleEndian(data,
					dwSuggestedBufferSizeOffset, 4);

			dwWidth = bytetoint_LittleEndian(data, dwWidthOffset, 4);
			dwHeight = bytetoint_LittleEndian(data, dwHeightOffset, 4);
		}
	}

	public class ListStrl {
		public int offset;
		public int len;
		AviStreamHeader aviStreamHeader;
		PcmWaveFormat pcmWaveFormat;
		BitMapInfoHeader bitMapInfoHeader;

		public ListStrl(int offset, int len) {
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * isVideo is true only when the four type bytes read exactly "vids". wPriority, wLanguage and
	 * the four rect fields are 2-byte values and the rest 4-byte, so the payload must hold 56
	 * bytes.
	 */
	public class AviStreamHeader {

		public int offset;
		public int len;
		private byte[] fccType;
		private String fccTypeStr;
		public boolean isVideo;
		final int fccTypeOffset = 0;

		public byte[] fccHandler;
		final int fccHandlerOffset = 4;

		public int dwFlags;
		final int dwFlagsOffset = 8;

		public int wPriority;
		final int wPriorityOffset = 12;

		public int wLanguage;
		final int wLanguageOffset = 14;

		public int dwInitialFrames;
		final int dwInitialFramesOffset = 16;

		public int dwScale;
		final int dwScaleOffset = 20;

		public int dwRate;
		final int dwRateOffset = 24;

		public int dwStart;
		final int dwStartOffset = 28;

		public int dwLength;
		final int dwLengthOffset = 32;

		public int dwSuggestedBufferSize;
		final int dwSuggestedBufferSizeOffset = 36;

		public int dwQuality;
		final int dwQualityOffset = 40;

		public int dwSampleSize;
		final int dwSampleSizeOffset = 44;

		public int rectLeft;
		final int rectLeftOffset = 48;

		public int rectTop;
		final int rectTopOffset = 50;

		public int rectRight;
		final int rectRightOffset = 52;

		public int rectBottom;
		final int rectBottomOffset = 54;

		public AviStreamHeader(int offset, int len, byte[] data) {
			this.offset = offset;
			this.len = len;
			isVideo = false;
			setStruct(data);

		}

		public void setStruct(byte[] data) {
			fccType = new byte[4];
			System.arraycopy(data, fccTypeOffset, fccType, 0, 4);
			fccTypeStr = new String(fccType);
			if (fccTypeStr.equals(VideoHdr)) {
				isVideo = true;
			}

			fccHandler = new byte[4];
			System.arraycopy(data, fccHandlerOffset, fccHandler, 0, 4);

			dwFlags = bytetoint_LittleEndian(data, dwFlagsOffset, 4);

			wPriority = bytetoint_LittleEndian(data, wPriorityOffset, 2);

			wLanguage = bytetoint_LittleEndian(data, wLanguageOffset, 2);

			dwInitialFrames = bytetoint_LittleEndian(data,
					dwInitialFramesOffset, 4);

			dwScale = bytetoint_LittleEndian(data, dwScaleOffset, 4);
			dwRate = bytetoint_LittleEndian(data, dwRateOffset, 4);

			dwStart = bytetoint_LittleEndian(data, dwStartOffset, 4);

			dwLength = bytetoint_LittleEndian(data, dwLengthOffset, 4);

			dwSuggestedBufferSize = bytetoint_LittleEndian(data,
					dwSuggestedBufferSizeOffset, 4);

			dwQuality = bytetoint_LittleEndian(data, dwQualityOffset, 4);

			dwSampleSize = bytetoint_LittleEndian(data, dwSampleSizeOffset, 4);

			rectLeft = bytetoint_LittleEndian(data, rectLeftOffset, 2);

			rectTop = bytetoint_LittleEndian(data, rectTopOffset, 2);

			rectRight = bytetoint_LittleEndian(data, rectRightOffset, 2);

			rectBottom = bytetoint_LittleEndian(data, rectBottomOffset, 2);

		}
	}

	/**
	 * Decodes a 16-byte audio format payload laid out as 2, 2, 4, 4, 2 and 2 byte fields.
	 */
	public class PcmWaveFormat {
		public int offset;
		public int len;

		public int wFormatTag;
		final int wFormatTagOffset = 0;

		public int wNumChannels;
		final int wNumChannelsOffset = 2;

		public int dwNumSamplesPerSec;
		final int dwNumSamplesPerSecOffset = 4;

		public int dwNumAvgBytesPerSec;
		final int dwNumAvgBytesPerSecOffset = 8;

		public int wNumBlockAlign;
		final int wNumBlockAlignOffset = 12;

		public int wBitsPerSample;
		final int wBitsPerSampleOffset = 14;

		public PcmWaveFormat(int offset, int len, byte[] data) {
			this.offset = offset;
			this.len = len;
			setStruct(data);
		}

		public void setStruct(byte[] data) {
			wFormatTag = bytetoint_LittleEndian(data, wFormatTagOffset, 2);
			wNumChannels = bytetoint_LittleEndian(data, wNumChannelsOffset, 2);
			dwNumSamplesPerSec = bytetoint_LittleEndian(data,
					dwNumSamplesPerSecOffset, 4);
			dwNumAvgBytesPerSec = bytetoint_LittleEndian(data,
					dwNumAvgBytesPerSecOffset, 4);
			wNumBlockAlign = bytetoint_LittleEndian(data,
					wNumBlockAlignOffset, 2);
			wBitsPerSample = bytetoint_LittleEndian(data, wBitsPerSampleOffset,
					2);
		}
	}

	/**
	 * Decodes a 40-byte payload in which planes and bitCount are 2-byte fields and all others are
	 * 4-byte.
	 */
	public class BitMapInfoHeader {
		public int offset;
		public int len;

		public int size;
		final int sizeOffset = 0;

		public int width;
		final int widthOffset = 4;

		public int height;
		final int heightOffset = 8;

		public int planes;
		final int planesOffset = 12;

		public int bitCount;
		final int bitCountOffset = 14;

		public int compression;
		final int compressionOffset = 16;

		public int sizeImage;
		final int sizeImageOffset = 20;

		public int xPelsPerMeter;
		final int xPelsPerMeterOffset = 24;

		public int yPelsPerMeter;
		final int yPelsPerMeterOffset = 28;

		public int clrUsed;
		final int clrUsedOffset = 32;

		public int clrImportant;
		final int clrImportantOffset = 36;

		public BitMapInfoHeader(int offset, int len, byte[] data) {
			this.offset = offset;
			this.len = len;
			setStruct(data);
		}

		public void setStruct(byte[] data) {
			size = bytetoint_LittleEndian(data, sizeOffset, 4);

			width = bytetoint_LittleEndian(data, widthOffset, 4);

			height = bytetoint_LittleEndian(data, heightOffset, 4);

			planes = bytetoint_LittleEndian(data, planesOffset, 2);

			bitCount = bytetoint_LittleEndian(data, bitCountOffset, 2);

			compression = bytetoint_LittleEndian(data, compressionOffset, 4);

			sizeImage = bytetoint_LittleEndian(data, sizeImageOffset, 4);

			xPelsPerMeter = bytetoint_LittleEndian(data, xPelsPerMeterOffset, 4);

			yPelsPerMeter = bytetoint_LittleEndian(data, yPelsPerMeterOffset, 4);

			clrUsed = bytetoint_LittleEndian(data, clrUsedOffset, 4);

			clrImportant = bytetoint_LittleEndian(data, clrImportantOffset, 4);
		}
	}

	/**
	 * Expects the buffer to start at the file's first byte. Each chunk is an id, a 4-byte
	 * little-endian size and a payload, so skipping a chunk adds size + 8; a LIST size also counts
	 * its 4-byte list type. Parsing ends at the movi list once the first video chunk is found or
	 * the buffer runs short, so chunks after movi are never reached in that call.
	 */
	public void aviParser(byte[] data, boolean needToParseTable) {
		int offset = 0;
		byte[] AVIFourCC = new byte[8];
		byte[] fourcc = new byte[4];
		System.arraycopy(data, offset, AVIFourCC, 0, 4);
		System.arraycopy(data, offset + 8, AVIFourCC, 4, 4);
		String AVIFourCCStr = new String(AVIFourCC);

		if (AVIFourCCStr.equals(RIFF_AVI)) {
			int tempLen = bytetoint_LittleEndian(data, offset + 4, 4);
			riffAvi = new RiffAvi(offset, tempLen);
			riffAvi.tableInfo = new TableInfo(0, 0);

			// Skips the RIFF id, file size and form type to reach the first top-level chunk.
			offset += 4 + 4 + 4;
			// Each branch below must advance offset by a whole chunk, or the loop would read the
			// same header again.
			while (offset < data.length) {
				System.arraycopy(data, offset, fourcc, 0, 4);
				String fourccStr = new String(fourcc);

				if (fourccStr.equals(listHeader)) {
					System.arraycopy(data, offset + 4 + 4, fourcc, 0, 4);
					fourccStr = new String(fourcc);

					tempLen = bytetoint_LittleEndian(data, offset + 4, 4);
					int listHdrlLen = tempLen;
					if (fourccStr.equals(hdrlHdr)) {
						// riffAVI header list
						riffAvi.listHdrl = new ListHdrl(offset, listHdrlLen);

						// The whole header list must be in the buffer before any of it is decoded;
						// for example, a list at offset 12 with size 1000 needs 1020 bytes.
						if (offset + 4 + 4 + listHdrlLen > data.length) {
							needMoreData = true;

							needDataLen = offset + 4 + 4 + listHdrlLen;

							return;
						} else {
							// Moves past the LIST id, size and 'hdrl' type to the first sub-chunk;
							// the size counted the type, hence the 4 taken off listHdrlLen.
							offset += 4 + 4 + 4;
							listHdrlLen -= 4;

							while (listHdrlLen > 0) {
								System.arraycopy(data, offset, fourcc, 0, 4);
								fourccStr = new String(fourcc);
								// The avih payload is copied out and decoded, then offset and
								// listHdrlLen move past its id, size and payload.
								if (fourccStr.equals(MainAviHdr)) {
									tempLen = bytetoint_LittleEndian(data,
											offset + 4, 4);
									byte[] struct = new byte[tempLen];
									System.arraycopy(data, offset + 4 + 4,
											struct, 0, tempLen);

									riffAvi.listHdrl.mainAviHeader = new MainAviHeader(
											offset, tempLen, struct);

									offset += tempLen + 4 + 4;
									listHdrlLen -= tempLen + 4 + 4;

								} else if (fourccStr.equals(listHeader)) {
									// list strls header
									int listStrlLen = bytetoint_LittleEndian(
											data, offset + 4, 4);
									System.arraycopy(data, offset + 4 + 4,
											fourcc, 0, 4);
									fourccStr = new String(fourcc);
									if (fourccStr.equals(strHdr)) {
										ListStrl listStrl = new ListStrl(offset, listStrlLen);

										listStrlLen -= 4;
										offset += 4 + 4 + 4;
										// listHdrlLen loses these 12 bytes here and size + 8 for
										// each sub-chunk below, which adds up to the whole strl
										// list of listStrlLen + 8.
										listHdrlLen -= 4 + 4 + 4;

										while (listStrlLen > 0) {
											System.arraycopy(data, offset,
													fourcc, 0, 4);
											fourccStr = new String(fourcc);

											// strh strf
											tempLen = bytetoint_LittleEndian(
													data, offset + 4, 4);
											// Each strh or strf payload is copied into its own
											// array so the struct classes can read their fields
											// from index 0.
											byte[] struct = new byte[tempLen];
											System.arraycopy(data, offset + 4
													+ 4, struct, 0, tempLen);

											if (fourccStr.equals(strhHdr)) {
												listStrl.aviStreamHeader = new AviStreamHeader(
														offset, tempLen,
														struct);

												// Only a video stream whose handler bytes read
												// exactly "mjpg" marks the file as Motion JPEG.
												if (listStrl.aviStreamHeader.isVideo
														&& (new String(
																listStrl.aviStreamHeader.fccHandler))
																.equals(mjpgCodecType)) {
													mjpgAviFormat = true;

												}
											} else if (fourccStr
													.equals(strfHdr)) {
												// Relies on the strh of the same stream list coming
												// before its strf; otherwise aviStreamHeader is
												// still null here.
												if (listStrl.aviStreamHeader.isVideo) {
													listStrl.bitMapInfoHeader = new BitMapInfoHeader(
															offset, tempLen,
															struct);
												} else {
													// 1 - PCM, 2 - ADPCM
													if (((listStrl.aviStreamHeader.fccHandler[0] & 0xff) == 0x01)
															&& (listStrl.aviStreamHeader.fccHandler[1] & 0xff) == 0x00
															&& (listStrl.aviStreamHeader.fccHandler[2] & 0xff) == 0x00
															&& (listStrl.aviStreamHeader.fccHandler[3] & 0xff) == 0x00) {
														// Audio format is decoded only when the handler
														// bytes are 01 00 00 00 or read "PCM "; any other
														// handler leaves pcmWaveFormat null.
														listStrl.pcmWaveFormat = new PcmWaveFormat(
																offset,
																tempLen, struct);
													} else if ((new String(
															listStrl.aviStreamHeader.fccHandler))
															.equals("PCM ")) {
														listStrl.pcmWaveFormat = new PcmWaveFormat(
																offset,
																tempLen, struct);
													}
												}
											}

											offset += tempLen + 4 + 4;
											listStrlLen -= tempLen + 4 + 4;
											listHdrlLen -= tempLen + 4 + 4;

										}
										riffAvi.listHdrl.listStrls
												.add(listStrl);
									} else {
										// other fourccStr
										// jump to next header
										offset += listStrlLen + 4 + 4;
										listHdrlLen -= listStrlLen + 4 + 4;
									}

								} else if (fourccStr.equals(junkHdr)) {
									// junk header.
									tempLen = bytetoint_LittleEndian(data,
											offset + 4, 4);
									// Only the last JUNK inside the header list is kept here,
									// while top-level JUNK chunks are all collected in
									// riffAvi.junks.
									riffAvi.listHdrl.junk = new Junk(offset,
											tempLen);
									offset += tempLen + 4 + 4;
									listHdrlLen -= tempLen + 4 + 4;
								} else {
									// other chunk: jump to next header
									tempLen = bytetoint_LittleEndian(data,
											offset + 4, 4);
									offset += tempLen + 4 + 4;
									listHdrlLen -= tempLen + 4 + 4;
								}

							}

						}

					} else if (fourccStr.equals(moviHdr)) {
						tempLen = bytetoint_LittleEndian(data, offset + 4, 4);
						riffAvi.listMovi = new ListMovi(offset, tempLen);

						// Peeks at the first chunk inside movi: its id sits 12 bytes after the
						// list start and its size 16 bytes after.
						System.arraycopy(data, offset + 4 + 8, fourcc, 0, 4);
						fourccStr = new String(fourcc);

						tempLen = bytetoint_LittleEndian(data, offset + 4 + 8
								+ 4, 4);
						offset += 4 + 4 + 4;

						// A first chunk tagged as video ends parsing, with firstFrame pointing at
						// that chunk's id; otherwise the loop steps over chunks one by one until a
						// video one appears.
						if (fourccStr.equals(videoTag)) {
							riffAvi.listMovi.firstFrame = new PlayIndex(true,
									offset, tempLen);
							return;
						} else {
							while (true) {
								offset += tempLen + 4 + 4;

								if (offset + 4 + 4+ tempLen > data.length) {
									needMoreData = true;
									needDataLen = offset + 4 + 4 + tempLen;
									return;
								}
								
								tempLen = bytetoint_LittleEndian(data,
										offset + 4, 4);

								System.arraycopy(data, offset, fourcc, 0, 4);
								fourccStr = new String(fourcc);
								
								if (fourccStr.equals(videoTag)) {
									// The video frame must lie wholly in the buffer before
									// firstFrame is recorded; for example, a frame header at 5000
									// with size 20000 asks for 25008 bytes.
									if (offset + 4 + 4 + tempLen > data.length) {
										needMoreData = true;
										needDataLen = offset + 4 + 4 + tempLen;
										return;
									}
									
									riffAvi.listMovi.firstFrame = new PlayIndex(
											true, offset, tempLen);
									return;
								}
								
							}
						}

					} else {
						// the INFO list or any other list is not read: skip it
						offset += tempLen + 4 + 4;
					}
				} else if (fourccStr.equals(junkHdr)) {
					tempLen = bytetoint_LittleEndian(data, offset + 4, 4);
					Junk junk = new Junk(offset, tempLen);
					riffAvi.junks.add(junk);
					offset += tempLen + 4 + 4;
				} else {
					DXTdebug.debug_Shun("tempHdrStr : " + fourccStr);
					// Any other top-level chunk is stepped over by its stated size.
					tempLen = bytetoint_LittleEndian(data, offset + 4, 4);
					offset += tempLen + 4 + 4;
				}
			}
		}
	}

	/**
	 * Expects the buffer to start with the index chunk's 8-byte header and riffAvi to exist from
	 * an earlier aviParser call. Entries are 16 bytes each, so a size of 48 gives three entries,
	 * and only those judged video are added.
	 */
	public void aviTableParser(byte[] data) {
		int offset = 0;
		byte[] fourcc = new byte[4];
		System.arraycopy(data, offset, fourcc, 0, 4);
		String fourccStr = new String(fourcc);

		int tempLen = bytetoint_LittleEndian(data, offset + 4, 4);
		offset += 4 + 4;
		boolean video = false;
		// each index entry: fourcc, flags, frame offset, frame size
		while (tempLen > 0) {
			System.arraycopy(data, offset, fourcc, 0, 4);
			fourccStr = new String(fourcc);
			// An entry whose id is neither tag keeps the kind of the previous entry; one that
			// comes before any tag counts as audio.
			if (fourccStr.equals(videoTag)) {
				video = true;
			} else if (fourccStr.equals(audioTag)) {
				video = false;
			}

			if (video) {
				// Bytes 8-11 of the entry hold the frame offset and bytes 12-15 its size; bytes
				// 4-7 are not read.
				int videoFrameOffset = bytetoint_LittleEndian(data, offset + 8,
						4);
				int videoFrameSize = bytetoint_LittleEndian(data, offset + 12,
						4);
				PlayIndex playIndex = new PlayIndex(video, videoFrameOffset,
						videoFrameSize);
				riffAvi.tableInfo.PlayIndexs.add(playIndex);
			} 

			tempLen -= 4 + 4 + 8;
			offset += 4 + 4 + 8;

		}
		riffAvi.tableInfo.setIsVaild(true);
	}

	/**
	 * False until aviParser has read a video stream header with the "mjpg" handler.
	 */
	public boolean isMjpgAviFormat() {
		return mjpgAviFormat;
	}
}
