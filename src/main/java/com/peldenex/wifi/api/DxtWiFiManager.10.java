package com.peldenex.wifi.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import com.peldenex.wifi.protocol.DV_Parameter;
import com.peldenex.wifi.protocol.DV_QueryParameter;
import com.peldenex.wifi.protocol.ElemIdInfo;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class DxtWiFiManager implements InfoPacketListener, DataPacketListener,
	NewDataInCardPacketListener, UDPReceiver.WiFiInfoPacketListener,
	UDPReceiver.PasswordTypePacketListener, UDPReceiver.WiFiOPModeChangedPacketListener,
	UDPReceiver.WriteDataListener, UDPReceiver.AnyPacketListener, UDPReceiver.DvDataPacketListener,
	UDPReceiver.DvSetPacketListener, UDPReceiver.DvQueryPacketListener {
	private static int libOperationMode;
	private boolean dv_stopReceive;
	private static AtomicBoolean getDataSending = new AtomicBoolean(false);
	private static AtomicBoolean fileLoadingAborted = new AtomicBoolean(false);
	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();
	private ArrayList<DxtWiFiFileEventListener> fileEventListeners  = new ArrayList<DxtWiFiFileEventListener>();
	private ArrayList<FsDirectoryEntry> waitingAviJpgs = new ArrayList<FsDirectoryEntry>();
	public DxtWiFiDevice device;
	private Handler wcvrStateMachineTimeoutHandler = null;
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
	private ArrayList<ElemIdInfo> setInfoList;
	private ArrayList<ElemIdInfo> queryInfoList;
	private boolean liveViewInProgress = false;

	/**
	 * msg.what 0 runs the timeout step, 1 resends the query packet, 2 resends the set packet;
	 * other values are ignored.
	 */
	static class WcvrStateMachineTimeoutHandler extends Handler {
		public void handleMessage(Message msg) {
			if ( null != wifiSDManager ) {
				switch (msg.what) {
				case 0:
					wifiSDManager.setParameterTimeoutProcess();
					break;
				case 1:
					DXTdebug.debug_brian("brian");
					wifiSDManager.issueQueryParameterPacket();
					break;
				case 2:
					wifiSDManager.issueSetParameterPacket();
					break;
				default:
					break;
				}
			}
		}
	}



	public void setFormat() {
		// The Handler is created on first use and binds to the calling thread's Looper, so the
		// first caller needs one.
		if ( wcvrStateMachineTimeoutHandler == null ) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		if ( setInfoList.size()  > 0 ) {
			setInfoList.clear();
		}
		ElemIdInfo elemIdInfo = new ElemIdInfo(105, 0, 1);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}

	public void queryFormat() {
		if ( wcvrStateMachineTimeoutHandler == null ) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrQueryStateMachineTimeoutThread();

		if ( queryInfoList.size()  > 0 ) {
			queryInfoList.clear();
		}
		ElemIdInfo queryElemIdInfo = new ElemIdInfo(105, 0, 0);
		queryElemIdInfo.setFunc(1);//Query func =1
		queryElemIdInfo.setStatus(1);
		queryInfoList.add(queryElemIdInfo);

		DXTdebug.debug_JpegSize("Query Parameter, queryInfoList.size() : " + queryInfoList.size());
		issueQueryParameterPacket();
	}


	private void issueSetParameterPacket() {
		// Only the head of setInfoList is sent; an empty list throws IndexOutOfBoundsException.
		ElemIdInfo elemIdInfo = setInfoList.get(0);
		// Sent on a new thread so the caller never waits on sendPacket.
		Thread thread = new Thread(){
			public void run() {
				DV_Parameter packet = new DV_Parameter(elemIdInfo.getFunc(),
						elemIdInfo.getId(), elemIdInfo.getHiValue(), elemIdInfo.getLoValue());
				DXTdebug.debug_brian("issue Set ID:"+elemIdInfo.getId()+", Func:"+elemIdInfo.getFunc()+", lovalue:"+elemIdInfo.getLoValue());
				sendPacket(packet);
			}
		};
		thread.start();
	}

	private void issueQueryParameterPacket() {
		ElemIdInfo elemIdInfo = queryInfoList.get(0);
		Thread thread = new Thread(){
			public void run() {
				int id = elemIdInfo.getId();
				if ((id == 81) || (id == 82) || (id == 83) || (id == 84) || (id == 85)) {
					id = 80; // IDs 81 to 85 are queried through ID 80
				}
				DV_QueryParameter packet = new DV_QueryParameter(elemIdInfo.getFunc(), id,  0, 0);
				DXTdebug.debug_brian("issue Query ID:"+elemIdInfo.getId()+", Func:"+elemIdInfo.getFunc());
				sendPacket(packet);
			}
		};
		thread.start();
	}

	public void setAppConnect(boolean connect) {
		if ( wcvrStateMachineTimeoutHandler == null ) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		// The list is cleared only when disconnecting with bit 0 of libOperationMode set;
		// otherwise the entries queue up behind existing ones.
		if ( setInfoList.size() > 0 && connect == false && (libOperationMode & 1) == 1) {
			setInfoList.clear();
		}
		// When disconnecting in mode 2, the 137 and 66 entries are queued ahead of the 65 entry,
		// in that order.
		if ( libOperationMode == 2 && connect == false) {
			if ( !dv_stopReceive && liveViewInProgress ) {
				ElemIdInfo elemIdInfo = new ElemIdInfo(137, 0, 0);
				elemIdInfo.setFunc(3);
				elemIdInfo.setStatus(16);
				setInfoList.add(elemIdInfo);
			}
			for (ElemIdInfo inf : parameterInfoArray) {
				// The break queues at most one 66 entry, even if several match.
				if (inf.getId() == 66 && inf.getLoValue() == 2) {
					ElemIdInfo elemIdInfo = new ElemIdInfo(66, 0, 0);
					elemIdInfo.setFunc(4);
					elemIdInfo.setStatus(0);
					setInfoList.add(elemIdInfo);
					break;
				}
			}
		}
		DXTdebug.debug_trace("connect:"+connect);
		// The lo value is 1 to connect, 0 to disconnect.
		ElemIdInfo elemIdInfo = new ElemIdInfo(65, 0, connect?1:0);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}

	private void sendAppKeepAlive() {
		Thread thread = new Thread(){
			public void run() {
				DV_Parameter packet = new DV_Parameter(6,
						0, 0, 0);
				sendPacket(packet);
			}
		};
		thread.start();
	}

	public void loadAviJpg(FsDirectoryEntry imageFile) {
		synchronized (waitingAviJpgs) {
			waitingAviJpgs.add(imageFile);
		}
	}

	public void removeAviJpg() {
		synchronized (waitingAviJpgs) {
			if (waitingAviJpgs.size() > 0) {
				// Removing the list from itself empties it.
				waitingAviJpgs.removeAll(waitingAviJpgs);
			}
		}
	}

	private Bitmap buildAviImage(ByteArrayOutputStream bmpThumb) throws IOException {
		byte[] thumbBuffer;
		Bitmap bmp = null;
		thumbBuffer = bmpThumb.toByteArray();
		if (thumbBuffer.length == 0) {
			DXTdebug.debug_Shun("length == 0");
		} else {
			// Without a match from searchFFD8 the method returns null rather than throwing.
			int index = ImageHelper.searchFFD8(thumbBuffer, 2);
			if (index >= 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();

				// First pass reads only the dimensions; no pixels are allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(thumbBuffer, 0, thumbBuffer.length, options);
				int scale = 1;
				if (options.outWidth == 1920 &&
						options.outHeight == 1080) {
					// inSampleSize 4 divides each side by 4, so 1920x1080 decodes as 480x270 and
					// 1440x1080 as 360x270; other sizes decode at full size.
					scale = 4;
				} else if (options.outWidth == 1440 &&
						options.outHeight == 1080) {
					scale = 4;
				} else if (options.outWidth == 1280 &&
						options.outHeight == 720) {
					scale = 1;
				} else if (options.outWidth == 848 &&
						options.outHeight == 480) {
					scale = 1;
				} else if (options.outWidth == 640 &&
						options.outHeight == 480) {
					scale = 1;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;

				bmp = BitmapFactory.decodeByteArray(thumbBuffer, 0, thumbBuffer.length, options);
			}
		}
		return bmp;
	}

	private void doGetAviJpgs() {
		// At most one loader thread runs at a time, guarded by getDataSending.
		if(getDataSending.get() == false) {
			synchronized(waitingAviJpgs) {
				if (waitingAviJpgs.size() > 0) {
					DXTdebug.debug_Shun("doGetAviThumbnails!!");
					getDataSending.set(true);
					DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(true)");
					Thread sendingTask = new Thread() {
						@Override
						public void run() {
							try {
								FsDirectoryEntry imageFile = waitingAviJpgs.get(0);
								MjpegCodec avi = new MjpegCodec();
								DXTdebug.debug_Shun("fileName"+imageFile.getName());
								if (MjpegCodec.isAviExtension(imageFile.getName())) {
									int sectorCount;
									int totalSectorCount;
									int loadBufferOffset;
									ByteArrayOutputStream bmpThumb = new ByteArrayOutputStream();
									loadBufferOffset = 0;
									// Whole 512-byte sectors covering the file, rounded up; a
									// 1300-byte file gives ceil(2.54) = 3 sectors.
									totalSectorCount = (int) Math.ceil((float) imageFile.getFile().getLength() / 512);
									// The first read is 10 sectors when device.fileSystem is set,
									// otherwise 64, and never more than the file holds.
									sectorCount = Math.min(totalSectorCount, device.fileSystem != null ? 10 : 64);
									while (totalSectorCount > 0) {
										ByteBuffer thumbBuffer = ByteBuffer.allocate(sectorCount * 512);
										imageFile.getFile().read(loadBufferOffset, thumbBuffer);
										thumbBuffer.rewind();
										// Each pass appends to bmpThumb, so aviParser always gets
										// every byte read so far, from offset 0.
										bmpThumb.write(thumbBuffer.array());
										byte[] buffer = bmpThumb.toByteArray();
										avi.aviParser(buffer,false);
										if (avi.needMoreData) {
											avi.needMoreData = false;
											totalSectorCount -= sectorCount;
											loadBufferOffset += sectorCount * 512;
											// The next read covers needDataLen rounded up to
											// sectors and capped by what is left; zero or less
											// ends the loop.
											sectorCount = (int) Math.ceil((float) avi.needDataLen / 512);
											sectorCount = Math.min(sectorCount, totalSectorCount);
											if (sectorCount <= 0) {
												break;
											}
											if (fileLoadingAborted.get()) {
												// The abort flag is consumed here, so only the
												// current load stops and the next one starts clean.
												fileLoadingAborted.set(false);
												break;
											}
										} else if (avi.isMjpgAviFormat()){
											break;
										} else {
											break;
										}
									}
									DXTdebug.debug_Shun("load Done~!");
									if ( avi.isMjpgAviFormat() && avi.riffAvi.listMovi.firstFrame.isVideo) {
										Bitmap bmp = null;
										int time = avi.riffAvi.listHdrl.getTotalTime();
										imageFile.setVideoTime(time);
										// The long cast keeps offset + 8 + len from overflowing
										// int before it is compared with the file length.
										if (avi.riffAvi.listMovi.firstFrame.len < 0 || avi.riffAvi.listMovi.firstFrame.offset < 0 ||
												(long) avi.riffAvi.listMovi.firstFrame.offset + 8 + avi.riffAvi.listMovi.firstFrame.len
														> imageFile.getFile().getLength()) {
											throw new IOException("Frame exceeds file length");
										}
										sectorCount = (int) Math.ceil((float) avi.riffAvi.listMovi.firstFrame.len / 512);
										bmpThumb.reset();
										ByteBuffer thumbBuffer = ByteBuffer.allocate(sectorCount*512);
										// Frame data is read from 8 bytes past the index offset.
										imageFile.getFile().read(avi.riffAvi.listMovi.firstFrame.offset + 8, thumbBuffer);
										thumbBuffer.rewind();
										bmpThumb.write(thumbBuffer.array());
										try{
											bmp = buildAviImage(bmpThumb);
										} catch (Exception e) {
											return;
										}
										if (bmp != null) {
											for (DxtWiFiFileEventListener listener : fileEventListeners) {
												listener.onThumbnailImageLoaded(imageFile, bmp);
											}
										}
									}
									bmpThumb.close();
								}
								// The queue head is removed only after it is processed, so
								// loadAviJpg calls made meanwhile wait their turn.
								if (waitingAviJpgs.size() > 0) {
									waitingAviJpgs.remove(0);
								}
								// Clearing the flag lets the next doGetAviJpgs call start a
								// loader; while it is true, calls do nothing.
								getDataSending.set(false);
								DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false)");
							} catch (Exception e){
								e.printStackTrace();
								if (waitingAviJpgs.size() > 0) {
									waitingAviJpgs.remove(0);
								}
								getDataSending.set(false);
								DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false),Exception");
							}
							synchronized (getDataSending){
								// Wakes any thread waiting on getDataSending for this load to
								// finish.
								getDataSending.notify();
							}
						}
					};
					sendingTask.start();
				}
			}
		}
	}

	/**
	 * Mjpg Player Function
	 */
	private class MjpgPlayInfo {
		/**
		 * w, h and mute are not stored.
		 */
		public MjpgPlayInfo(FsDirectoryEntry e, int frame, int w, int h, boolean mute) {
			entry = e;
			playStartFrame = frame;
		}
		FsDirectoryEntry entry;
		int playStartFrame;
	}
	private MjpegCodec mjpgPlayer;
	private boolean mjpgPlaying,mjpgStopByUser;
	private boolean bChange;
	private int changePlayFrame;

	public int getMjpgTotalFrame() {
		return mjpgPlayer.riffAvi.listHdrl.mainAviHeader.dwTotalFrames;
	}

	public int getMjpgFramePerSec() {
		int result = 0;
		for (MjpegCodec.ListStrl strl : mjpgPlayer.riffAvi.listHdrl.listStrls) {
			if (strl.aviStreamHeader.isVideo) {
				// Integer division: dwRate 30000 and dwScale 1001 give 29. A dwScale of 0 throws
				// ArithmeticException, and with no video stream the result is 0.
				result = strl.aviStreamHeader.dwRate/strl.aviStreamHeader.dwScale;
				break;
			}
		}
		return result;
	}

	public int getMjpgWidth() {
		return mjpgPlayer.riffAvi.listHdrl.mainAviHeader.dwWidth;
	}

	public int getMjpgHeight() {
		return mjpgPlayer.riffAvi.listHdrl.mainAviHeader.dwHeight;
	}

	private void mjpgPlayStart(final DxtWiFiManager.MjpgPlayInfo mjpgPlayInfo) {
		Thread playThread = new Thread() {
			@Override
			public void run() {
				int playStartFrame = mjpgPlayInfo.playStartFrame;
				MjpegCodec.PlayIndex oldPlayIdx = null;
				FsDirectoryEntry entry = mjpgPlayInfo.entry;
				Bitmap bmp = null;
				int currPlayFrame =0;
				mjpgPlaying = true;
				currPlayFrame = playStartFrame;
				if (mjpgPlayer.riffAvi.tableInfo.getIsVaild()) {
					while (mjpgPlaying) {
                        if (mjpgStopByUser){
                            mjpgStopByUser = false;
                            mjpgPlaying = false;
                            DXTdebug.debug_brian("exit mjpgStopByUser");
                            break;
                        }

						if (currPlayFrame < mjpgPlayer.riffAvi.listHdrl.mainAviHeader.dwTotalFrames) {
							ByteArrayOutputStream bmpThumb;
							try {
								MjpegCodec.PlayIndex playIdx =
										mjpgPlayer.riffAvi.tableInfo.PlayIndexs.get(currPlayFrame);
								// Zero-length index entries are skipped, and currPlayFrame
								// advances with them.
								while (playIdx.len == 0) {
									playIdx =
											mjpgPlayer.riffAvi.tableInfo.PlayIndexs.get(++currPlayFrame);
								}
								boolean sameFrame = false;
								// An entry at the same offset as the last one is not read again;
								// the previous bitmap is reported.
								if (oldPlayIdx != null && oldPlayIdx.offset == playIdx.offset) {
									sameFrame = true;
								}
								oldPlayIdx = playIdx;
								boolean bError=false;
								DXTdebug.debug_Shun("Frame:" + playIdx);
								if (!sameFrame) {
									// The file offset is the frame offset plus the movi list
									// offset, each past 8 header bytes; frame 100 in movi 2000
									// loads at 2116.
									int loadOffset = playIdx.offset +8 + (mjpgPlayer.riffAvi.listMovi.offset + 8);
									if (playIdx.len < 0 || loadOffset < 0 ||
											(long) loadOffset + playIdx.len > entry.getFile().getLength()) {
										// A bad entry only suppresses this frame's event; playback
										// still advances.
										bError = true;
									} else {
										int size = (int) Math.ceil((float) playIdx.len / 512);
										ByteBuffer thumbBuffer = ByteBuffer.allocate(size*512);
										entry.getFile().read(loadOffset, thumbBuffer);
										thumbBuffer.rewind();
										bmpThumb = new ByteArrayOutputStream();
										bmpThumb.write(thumbBuffer.array());
										try {
											bmp = buildAviImage(bmpThumb);
										} catch (IOException e) {
											e.printStackTrace();
											bmp = null;
											bError= true;
										}
										bmpThumb.close();
									}
								}

								if (!bError) {
									MjpegPreviewInfo mPreviewInfo = new MjpegPreviewInfo( bmp, currPlayFrame);
									// While a seek is pending, the decoded frame is not reported.
									if (!bChange) {
										DXTdebug.debug_Shun("new bmp, idx:"+currPlayFrame);
										for (DxtWiFiEventListener listener : eventListeners) {
											listener.onMjpegPlayStatus(2, mPreviewInfo);
										}
									}
								}
								if (bChange) {
									// A seek from changeMjpeg takes effect only after the current
									// frame is handled.
									bChange = false;
									currPlayFrame = changePlayFrame;
								} else {
									// Only every fourth frame is decoded and reported.
									currPlayFrame = currPlayFrame + 4;
								}

							} catch (IOException e) {
								e.printStackTrace();
							}

						} else {
							mjpgPlaying = false;
							// Status 3 is reported once when the last frame is passed.
							for (DxtWiFiEventListener listener : eventListeners) {
								listener.onMjpegPlayStatus(3, null);
							}
							DXTdebug.debug_brian("exit frame");
						}
					}
                    // Reset so a stop request made after playback ended does not end the next play
                    // at once.
                    mjpgStopByUser = false;
                    DXTdebug.debug_brian("exit mjpgPlaying");
				} else {
					DXTdebug.debug_Shun("tableInfo false");
				}
			}
		};
        playThread.start();
	}

	public void changeMjpeg(int i) {
		bChange = true;
		changePlayFrame = i;
	}

	public void stopMjpeg() {
        mjpgStopByUser = true;
	}
}
