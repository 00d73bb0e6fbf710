package com.peldenex.wifi.api;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.ReadDataPacket;
import com.peldenex.wifi.protocol.Utility;
import de.waldheinz.fs.exfat.ExFatFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives every packet type from UDPReceiver. The read state, buffers and lock are static, so
 * they are shared by all instances.
 */
public class DxtWiFiManager implements
		InfoPacketListener,
		DataPacketListener,
		NewDataInCardPacketListener,
		UDPReceiver.WiFiInfoPacketListener,
		UDPReceiver.PasswordTypePacketListener,
		UDPReceiver.WiFiOPModeChangedPacketListener,
		UDPReceiver.WriteDataListener,
		UDPReceiver.AnyPacketListener,
		UDPReceiver.DvDataPacketListener,
		UDPReceiver.DvSetPacketListener,
		UDPReceiver.DvQueryPacketListener {
	private static DxtWiFiManager wifiSDManager;
	private static ReadDataPacket readDataPacket;
	private static DataPacket[] receivedPackets;
	private static ByteBuffer dataBuffer;
	private static AtomicBoolean dataSending = new AtomicBoolean(false);
	private static AtomicInteger readDataTimerTick = new AtomicInteger(0);
	private static AtomicBoolean chkPreWriteStatusDone = new AtomicBoolean(
			false);
	private static final Lock lock = new ReentrantLock();
	private static final Condition chkPreWriteStatusCondition = lock
			.newCondition();

	private static final Condition delayCondition = lock.newCondition();
	
	private static AtomicBoolean dataCollected = new AtomicBoolean();
	
	private static HashMap<Long, ByteBuffer> dataMap = new HashMap<Long, ByteBuffer>();
	
	private static int libOperationMode;

	public DxtWiFiDevice device;

	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();
	private ArrayList<DxtWiFiFileEventListener> fileEventListeners = new ArrayList<DxtWiFiFileEventListener>();

	private int status;

	private Thread dvDataReceiveProcesserThread;

	private boolean dvStartReceive;

	private byte[] emptyData;

	private long dvTotalXmitLen;
	
	private long receiveJpegFrames=0;
	
	private long incompleteJpegFrames=0;
	private boolean liveViewInProgress=false;

	private UDPReceiver receiver;

	private ArrayList<DvDataInfo> dvDataInfoArray = new ArrayList<DvDataInfo>();
	private ArrayList<DvDataInfo> dvDataPacketQueue = new ArrayList<DvDataInfo>();

	private boolean setPreProcessId = true;
	private boolean dv_stopReceive;

	/**
	 * Blocks the caller until dv_stopReceive is set, while a worker thread drains
	 * dvDataPacketQueue through integrateDvDataPacket1.
	 */
	public void receiveLiveViewPic() {
		dvTotalXmitLen = 0;
		// One cluster of bytes. For example, 64 sectors per cluster gives 32768 bytes.
		emptyData = new byte[device.fileSystem.sectorsPerCluster * 512];
		for (int i = 0; i < device.fileSystem.sectorsPerCluster; i++) {
			emptyData[i] = 0;
		}
		receiveJpegFrames = 0;
		incompleteJpegFrames =0;
		if (this.dvDataInfoArray.size() > 0)
			dvDataInfoArray.clear();
		if (dvDataPacketQueue.size() > 0)
			dvDataPacketQueue.clear();

		DXTdebug.debug_DvData("Start Receive File");

		setPreProcessId = true;
		dv_stopReceive = false;
		dvStartReceive = true;
		// operation mode 2: live view
		if(libOperationMode==2){
			this.liveViewInProgress = true;
		}
		dvDataReceiveProcesserThread = new Thread() {
			@Override
			public void run() {
				// The worker checks dvStartReceive again only after wait returns, so producers
				// must notify on the queue after adding to it.
				while (dvStartReceive == true) {
					synchronized (dvDataPacketQueue) {
						while (dvDataPacketQueue.size() > 0) {
							DvDataInfo dvDataInfo = dvDataPacketQueue.get(0);
							dvDataPacketQueue.remove(0);
							integrateDvDataPacket1(dvDataInfo);
						}
						try {
							dvDataPacketQueue.wait();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

		};
		dvDataReceiveProcesserThread.start();
		// The timed await makes the loop check dv_stopReceive at least every 400 ms. An interrupt
		// is only logged and does not end the loop.
		while (!dv_stopReceive) {
			lock.lock();
			try {
				delayCondition.await(400, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lock.unlock();
		}
		emptyData = null;
		dvStartReceive = false;
		if(libOperationMode==2){
			this.liveViewInProgress = false;
		}
	}

	/**
	 * Like receiveLiveViewPic, but each packet is written to out. out is closed when receiving
	 * ends.
	 */
	public void writeDvFileTo(final OutputStream out,final long maxLen) {
		dvTotalXmitLen = 0;
		emptyData = new byte[device.fileSystem.sectorsPerCluster * 512];
		for (int i = 0; i < device.fileSystem.sectorsPerCluster; i++) {
			emptyData[i] = 0;
		}
		receiveJpegFrames = 0;
		incompleteJpegFrames =0;
		if (this.dvDataInfoArray.size() > 0)
			dvDataInfoArray.clear();
		if (dvDataPacketQueue.size() > 0)
			dvDataPacketQueue.clear();

		DXTdebug.debug_DvData("Start Receive File");

		setPreProcessId = true;
		dv_stopReceive = false;
		dvStartReceive = true;
		
		dvDataReceiveProcesserThread = new Thread() {
			@Override
			public void run() {
				while (dvStartReceive == true) {
					synchronized (dvDataPacketQueue) {
						while (dvDataPacketQueue.size() > 0) {
							DvDataInfo dvDataInfo = dvDataPacketQueue.get(0);
							dvDataPacketQueue.remove(0);
							integrateDvDataPacket(dvDataInfo, out);
						}
						try {
							dvDataPacketQueue.wait();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

		};
		dvDataReceiveProcesserThread.start();
		while (!dv_stopReceive) {
			lock.lock();
			try {
				delayCondition.await(400, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lock.unlock();
			// operation mode bit 1: playback; stop once the whole file has arrived
			if((libOperationMode & 1) == 1){
				// The loop stops only when the byte total equals maxLen exactly; otherwise it
				// waits for dv_stopReceive.
				if(maxLen==dvTotalXmitLen)
					break;
			}
		}
		emptyData = null;
		dvStartReceive = false;
		try {
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		DXTdebug.debug_DvData("Done");
		
	}

	/**
	 * Handles a reply to the current read. Only packets whose transfer ID matches readDataPacket's
	 * are used; any other reply is just logged. When no caller buffer is waiting, status picks the
	 * step: 0 reads LBA 0, 1 reads the BPB sector, 2 checks the FSInfo sector, 5 means the file
	 * system is built.
	 */
	private void processDataPacket(DataPacket packet) {
		packet.printPacket(false);
		if (packet.getTransferID() == readDataPacket.getTransferID()) {
			int offset = packet.getDataOffset();
			int length = packet.getDataLength();
			// The payload must lie inside the packet, so offset + length may not exceed the packet
			// length.
			if (packet.getLength() < offset + length) {
				DXTdebug.debug_read("DXT: the received packet is malformed");
				return;
			}
			if (receivedPackets != null && receivedPackets.length > 0) {
				// Each piece goes into its own slot by byte count. For example, a count of 1024
				// with a section size of 512 goes into slot 2. Handling goes on only once every
				// slot is filled.
				int counter = packet.getCount() / device.getSectionSize();
				if (counter >= receivedPackets.length) {
					DXTdebug
							.debug_read("DXT: the CARD_TOTAL_XFER_COUNT is out of range");
					return;
				}
				receivedPackets[counter] = packet;
				boolean complete = true;
				for (int i = 0; i < receivedPackets.length; i++) {
					if (receivedPackets[i] == null) {
						complete = false;
						break;
					}
				}
				if (!complete)
					return;
			}

			// Marks the read as finished, so the in-flight flag and the retry tick both start
			// over.
			dataSending.set(false);
			readDataTimerTick.set(0);
			if (dataBuffer != null) {
				// dataCollected is set inside the buffer's monitor before notify, so a waiter that
				// checks the flag under the same monitor cannot miss the wake-up.
				synchronized (dataBuffer) {
					dataCollected.set(true);
					try {
						dataBuffer.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (status == 0) {
				byte[] data = packet.getByteArray();
				// not a boot sector: read the partition's BPB LBA from the MBR
				if ((data[offset]&0xFF) != 0xEB && (data[offset+2]&0xFF) != 0x90) {
					// The 4-byte read ends at payload byte 457, so at least 458 bytes are needed.
					if (length < 32 + 426) {
						DXTdebug
								.debug_read("DXT: the received packet is too short to read BPB_LBA");
						return;
					}
					device.bpb.put(data, offset, length);
					// Offset 454 is 446 + 8, which in the MBR layout is the starting LBA of the
					// first partition entry.
					device.bpbLBA = Utility.byteArrayToInt_4_LittleEndien(data,
							offset + 32 + 422);
					DXTdebug.debug_read("DXT: BPB_LBA=" + device.bpbLBA);
					status = 1;
					readDataPacket.setLBA(device.bpbLBA);
					// A new transfer ID makes the check above ignore any late reply to the LBA 0
					// read.
					readDataPacket.incrementTransferID();
					sendPacket(readDataPacket);
					return;
				}
				try {
					ByteArrayOutputStream bpb = new ByteArrayOutputStream();
					bpb.write(packet.getByteArray(), offset, length);
					device.fileSystem = DxtWiFiFileSystem
							.createWithBPB(bpb.toByteArray());
					// A null result means the sector was not accepted as FAT32. exFAT is then
					// tried on a background thread, and a null file system there clears device and
					// reports error 101.
					if (device.fileSystem == null) {
						Thread exfatThread = new Thread() {
							public void run() {
								try {
									long startTime = System.currentTimeMillis();
									device.fs = ExFatFileSystem.read(
											device, true);
									if (device.fs == null) {
										device = null;
										for (DxtWiFiEventListener listener : eventListeners) {
											listener
													.onDeviceError(
															101,
															"unformated SD card");
										}
										return;
									}
									device.isExFat = true;									
									DXTdebug.debug_read("DXT: time spent for construc exFat:"
											+ (System.currentTimeMillis() - startTime));
									for (DxtWiFiEventListener listener : eventListeners) {
										try {
											listener.onRootDirectoryReady(device.fs
													.getRoot());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									for (DxtWiFiEventListener listener : eventListeners) {
										listener.onDeviceError(
												101,
												e.getLocalizedMessage());
									}
								}
							}
						};
						exfatThread.start();
					} else {

						device.fileSystem.printFileSystem(true);
						// The FAT starts after the reserved sectors, and data starts after two FAT
						// copies. For example, bpbLBA 8192, 32 reserved and 1000 sectors per FAT
						// give fatLBA 8224 and dataLBA 10224.
						device.fileSystem.fatLBA = device.bpbLBA
								+ device.fileSystem.reservedSectors;
						device.fileSystem.dataLBA = device.fileSystem.fatLBA
								+ device.fileSystem.sectorsPerFAT * 2;
						status = 5;
						// Only the FAT32 path registers for new-data packets; the exFAT path does
						// not.
						receiver.addNewDataPacketListener(this);
						
						status = 5;
						Thread fat32Test = new Thread() {
							@Override
							public void run() {
								try {

									device.constructFileSystem();
									for (DxtWiFiEventListener listener : eventListeners) {
										try {
											listener
													.onRootDirectoryReady(device.fs
															.getRoot());
										} 
										catch (Exception e) {
											e.printStackTrace();
										}
									}
									dataMap.clear();
									return;
								} catch (Exception e) {
									e.printStackTrace();
									for (DxtWiFiEventListener listener : eventListeners) {
										listener.onDeviceError(
												101,
												e.getLocalizedMessage());
									}
								}

							}
						};					
						fat32Test.start();

					}
				} catch (Exception e) {
					e.printStackTrace();
					for (DxtWiFiEventListener listener : eventListeners) {
						listener.onDeviceError(
								101,
								e.getLocalizedMessage());
					}
				}
			} else if (status == 1) {
				try {
					ByteArrayOutputStream bpb = new ByteArrayOutputStream();
					bpb.write(packet.getByteArray(), offset, length);
					device.fileSystem = DxtWiFiFileSystem
							.createWithBPB(bpb.toByteArray());
					if (device.fileSystem == null) {
						Thread exfatThread = new Thread() {
							public void run() {
								try {
									device.fs = ExFatFileSystem.read(
											device, true);
									if (device.fs == null) {
										device = null;
										for (DxtWiFiEventListener listener : eventListeners) {
											listener
													.onDeviceError(
															101,
															"unformated SD card");
										}
										return;
									}
									device.isExFat = true;
									for (DxtWiFiEventListener listener : eventListeners) {
										try {
											listener.onRootDirectoryReady(device.fs
													.getRoot());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									for (DxtWiFiEventListener listener : eventListeners) {
										listener.onDeviceError(
												101,
												e.getLocalizedMessage());
									}
								}
							}
						};
						exfatThread.start();
					} else {

						device.fileSystem.printFileSystem(true);
						device.fileSystem.fatLBA = device.bpbLBA
								+ device.fileSystem.reservedSectors;
						device.fileSystem.dataLBA = device.fileSystem.fatLBA
								+ device.fileSystem.sectorsPerFAT * 2;
						status = 5;
						receiver.addNewDataPacketListener(this);
						
						status = 5;
								Thread fat32Test = new Thread() {
									@Override
									public void run() {
										try {
											
											device.constructFileSystem();
											for (DxtWiFiEventListener listener : eventListeners) {
												try {
													listener.onRootDirectoryReady(device.fs
															.getRoot());
												} 
												catch (Exception e) {
													e.printStackTrace();
												}
											}
											// Unlike the status 0 path, this one also reports the
											// device as ready in live-view mode.
											if(libOperationMode == 2){													
													for (DxtWiFiEventListener listener : eventListeners) {
														DXTdebug.debug_brian("Set device Ready listener");
														listener.onDeviceReady(1);
													}
												
											}
											dataMap.clear();

											
										} 
										catch (Exception e) {
											for (DxtWiFiEventListener listener : eventListeners) {
												listener.onDeviceError(
														101,
														e.getLocalizedMessage());
											}
										}

									}
								};					
								fat32Test.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					for (DxtWiFiEventListener listener : eventListeners) {
						listener.onDeviceError(
								101,
								e.getLocalizedMessage());
					}
				}
			}else if (status == 2) {
				
				DXTdebug.debug_newdataIn("Running in status is STATUS_GET_FSI");
				byte[] data = packet.getByteArray();
				// Needs 496 bytes so that both 4-byte fields at 488 and 492 fit. In the FSInfo
				// layout these are the free cluster count and the next free cluster hint.
				if (length < 492 + 4) {
					DXTdebug
							.debug_read("DXT: the received packet is too short to read FSI");
					return;
				}
				
				long fsiFreeClusterCount = Utility.byteArrayToUInt_4_LittleEndien(data,
						offset + 488);
				long fsiNextFreeCluster = Utility
						.byteArrayToUInt_4_LittleEndien(data, offset + 492);
				DXTdebug.debug_newdataIn("new free cluster cnt:"
						+ fsiFreeClusterCount + ", new next free:"
						+ fsiNextFreeCluster);

				if ((fsiFreeClusterCount != -1) || (fsiNextFreeCluster != 2)) {
					
					long freeClusterCount = device.fs.getFreeClusterCnt();
					long nextFreeCluster = device.fs.getNextFreeCluster();
					DXTdebug.debug_newdataIn("old free cluster cnt:"
							+ freeClusterCount + ", old next free:"
							+ nextFreeCluster);
					// If the card's FSInfo differs from the cached values, the card has changed.
					// The data map is cleared, and for FAT32 the tree is rebuilt before the root
					// is read again.
					if ((freeClusterCount != fsiFreeClusterCount)
						|| (nextFreeCluster != fsiNextFreeCluster)) {
						dataMap.clear();
						if (!device.isExFat) {
							// re-construct FAT32 directory tree
							try {
								device.resetFileSystem();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							device.fs.getRoot();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}status =5;
				DXTdebug.debug_newdataIn("check FSI Data Done");
				getPreWriteStatusDone();
				if (libOperationMode == 2) {
						for (DxtWiFiEventListener listener : eventListeners) {
							DXTdebug.debug_brian("Set device Ready listener");
							listener.onDeviceReady(1);
						}
				}
			}

		} else {
			DXTdebug.debug_read("DXT: the received packet is out of sequence");
			DXTdebug.debug_read("DXT: packet.getTransferID()=" + packet.getTransferID());
			DXTdebug.debug_read("DXT: readDataPacket.getTransferID()=" + readDataPacket.getTransferID());
		}

	}

	public DxtWiFiDevice getDevice() {
		return device;
	}

	public void addEventListener(DxtWiFiEventListener listener) {
		eventListeners.add(listener);
	}

	public void removeEventListener(DxtWiFiEventListener listener) {
		eventListeners.remove(listener);
	}

	public void addFileEventListener(DxtWiFiFileEventListener listener) {
		fileEventListeners.add(listener);
	}

	public void removeFileEventListener(DxtWiFiFileEventListener listener) {
		fileEventListeners.remove(listener);
	}

	private void constructSDFileSystem() {

		if (device != null) {
			// readDataPacket is static and is created once, with the capacity of the first device
			// it is created for. Later calls reuse it.
			if (readDataPacket == null) {
				readDataPacket = new ReadDataPacket(device.isFragmentMode());
				readDataPacket.setMaxLBA(device.getCapacity());
			}
			// Starts the state machine with a one-sector read of LBA 0.
			status = 0;
			readDataPacket.setSecotrs(1);
			readDataPacket.setLBA(0);
			sendReadDataPacket();
		}
	}
	
	/**
	 * Works on the static wifiSDManager, not on this. It returns at once when there is no device
	 * or the file system is not FAT32. The FSInfo read then runs on its own thread, so this call
	 * does not wait for the answer.
	 */
	public void chkPreWriteStatus() throws IOException {
		
		DXTdebug.debug_newdataIn("running!!!");
		  
		  if((wifiSDManager.device==null)||(!wifiSDManager.device.fileSystem.isFAT32()))
		  
		  return;
		  
		  if(readDataPacket == null) {
			  readDataPacket = new ReadDataPacket(wifiSDManager.device.isFragmentMode());
			  readDataPacket.setMaxLBA(wifiSDManager.device.getCapacity()); }
			  
		  wifiSDManager.status = 2;
		  Thread chkWriteStatus = new Thread(){
			  public void run() {
				  
				  
				  chkPreWriteStatusDone.set(false);
				  
					readDataPacket.setSecotrs(1);
				  
					readDataPacket.setLBA(wifiSDManager.device.fileSystem.fsiLBA +
					  wifiSDManager.device.bpbLBA);
					 
					DXTdebug.debug_newdataIn("wifiSDManager.device.fileSystem.fsiLBA Offset"
							+wifiSDManager.device.fileSystem.fsiLBA);
					
					DXTdebug.debug_newdataIn("BPB LBA" +wifiSDManager.device.bpbLBA);
					DXTdebug.debug_newdataIn("FSI LBA" +readDataPacket.getLBA());
					// The lock is taken before sending. A signal sent under the same lock after
					// the reply therefore cannot land before await starts. The wait gives up after
					// 10 seconds.
					lock.lock();
					wifiSDManager.sendReadDataPacket();
					DXTdebug.debug_newdataIn("Send Done");
					try {
							chkPreWriteStatusCondition.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					lock.unlock();
					DXTdebug.debug_newdataIn("Function exit");
			  }
		  };
		  chkWriteStatus.start();
		 
	}

}
