package com.peldenex.wifi.api;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldenex.wifi.protocol.AuthenticatePacket;
import com.peldenex.wifi.protocol.CardInfoPacket;
import com.peldenex.wifi.protocol.DXTProtocolAbstraction;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.DvDataPacket;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.ReadDataPacket;
import de.waldheinz.fs.FsDirectoryEntry;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DxtWiFiManager implements InfoPacketListener,
	DataPacketListener,
	NewDataInCardPacketListener,
	UDPReceiver.WiFiInfoPacketListener,
	UDPReceiver.PasswordTypePacketListener,
	UDPReceiver.WiFiOPModeChangedPacketListener,
	UDPReceiver.WriteDataListener,
	UDPReceiver.AnyPacketListener,
	UDPReceiver.DvDataPacketListener,
	UDPReceiver.DvSetPacketListener,
	UDPReceiver.DvQueryPacketListener{
	private UDPReceiver receiver;
	private ArrayList<UDPReceiver> receivers = new ArrayList<UDPReceiver>();
	private String folder;

	public DxtWiFiDevice device;
	
	public static int UDP_CLIENT_PORT;
	private Thread dataReceiverThread;
	private Thread dvDataReceiverThread;
	private Timer timer;
	
	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();

	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	private ArrayList<FsDirectoryEntry> waitingThumbnails = new ArrayList<FsDirectoryEntry>();	
	private ArrayList<DataPacket>dataQueue = new ArrayList<DataPacket>();
	private Handler wcvrStateMachineTimeoutHandler = null;
	private ArrayList<DvDataPacket>dvDataQueue = new ArrayList<DvDataPacket>();
	private boolean wcvrSM_Timeout = false;
	private boolean wcvrSMQuery_Timeout = false;
	
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
	
	private boolean setSM_Pause = false;
	
	private static int libOperationMode;
	
	private ArrayList<ElemIdInfo> setInfoList;
	private ArrayList<ElemIdInfo> queryInfoList;
	private static DxtWiFiManager wifiSDManager;
	
	private static int maxRetry = 5;
	private static AtomicInteger retryCount = new AtomicInteger(0);
	
	private static final Lock lock = new ReentrantLock();
	private static final Condition wcvrSM_Condition = lock.newCondition();
	private static final Condition wcvrSMQuery_Condition = lock.newCondition();
	private int cRecMode;
	private static AtomicBoolean dataCollected = new AtomicBoolean();
	private static DataPacket[] receivedPackets;
	private static ByteBuffer dataBuffer;
	private static AtomicBoolean gettingImage = new AtomicBoolean(false);
	private static FsDirectoryEntry loadingFile;
	private static int fileOutputIndex;
	static boolean monitoring = false;
	private static AtomicBoolean fileLoadingAborted = new AtomicBoolean(false);
	
	private static ReadDataPacket readDataPacket;
	private boolean bChangeMode;

	/**
	 * Runs the state-machine actions on the handler's thread:
	 * 0 = set timeout processing, 1 = re-issue query packet, 2 = re-issue set packet.
	 */
	static class WcvrStateMachineTimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (wifiSDManager != null) {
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

	/**
	 * Copies bytesToRead bytes starting at byte devOffset of the card into out, reading at most
	 * 256 sectors per request. With 512-byte sectors, devOffset 1000 and bytesToRead 100 give
	 * startSector 1, sectorOffset 488 and numSectors ceil((100 - 24) / 512) + 1 = 2. bytesToRead
	 * is cast to int, so it must stay below 2^31.
	 */
	public static void readDataTo(DxtWiFiDevice device, OutputStream out, long devOffset, long bytesToRead) throws IOException {
		// A new buffer is allocated on every call and used only as the monitor that the wait below
		// blocks on.
		dataBuffer = ByteBuffer.allocate(1);
		boolean abort = false;
		int bytesLeft = (int) bytesToRead;		
		int startSector = (int) (devOffset / device.getSectorSize());
		int sectorOffset = (int) (devOffset % device.getSectorSize());		
		int numSectors = (int) Math.ceil((double)(bytesToRead - (device.getSectorSize() - sectorOffset)) / device.getSectorSize()) + 1;
		
		DXTdebug.debug_read("DXT: readDataTo,startSector=" + startSector + ",numSectors=" + numSectors);
		
		synchronized(dataBuffer) {
			// The retry budget is reset once per call, not per chunk. It is shared by all chunks,
			// and the 7th timeout in one call throws.
			retryCount.set(0);
			while (numSectors > 0 && !abort && !fileLoadingAborted.get()) {			
				try {
					// This is cleared before each request so that a flag left over from the
					// previous chunk cannot count as a reply.
					dataCollected.set(false);
					
					int sectors;
					if (numSectors > 256) {
						sectors = 256;					
					} else {
						sectors = numSectors;
					}
					numSectors -= sectors;										
					readDataPacket.setLBA(device.bpbLBA + startSector);
					startSector += sectors;
					// startSector is advanced before the send, so a resend after a timeout reuses
					// the LBA already set on the packet.
					readDataPacket.setSecotrs(sectors);
					readDataPacket.incrementTransferID();					
					doSendReadDataPacket();
				
					long timeout = 1500;
						
					readDataPacket.getSectors();
					device.getSectionSize();
					synchronized (dataBuffer) {
						dataBuffer.wait(timeout);	
					}								
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while (!dataCollected.get() && !abort) {
					DXTdebug.debug_read("DXT: timeout receiving data:");
					// getAndIncrement returns the old count, so resends happen while it is 0..5
					// and the next timeout throws.
					if (retryCount.getAndIncrement() > maxRetry) {
						throw new IOException("retry count > maxTry=" + maxRetry);							
					} else {
						doSendReadDataPacket();
					}
						
					long timeout = 1500;	
						
					try {										
						readDataPacket.getSectors();
						device.getSectionSize();
						synchronized (dataBuffer) {
							dataBuffer.wait(timeout);
						}																
					} catch(Exception e1) {
						e1.printStackTrace();
					}
				}
					
				if (!dataCollected.get()) {
					DXTdebug.debug_read("DXT: readDataTo aborted!");
					throw new IOException("retry count > maxTry=" + maxRetry);
				}
				else {
					for (int i = 0; i < receivedPackets.length; i++) {
						int length = Math.min(receivedPackets[i].getDataLength(), bytesLeft);
						monitoring = true;	
						// Only the first packet of the first chunk skips sectorOffset leading
						// bytes; sectorOffset is zeroed after each chunk.
						if ((i == 0) && (sectorOffset > 0)) {
							length = Math.min(receivedPackets[i].getDataLength() - sectorOffset, bytesLeft);							
							
							int remaining = length;
							
							try {
								int offset = receivedPackets[i].getDataOffset() + sectorOffset;
								
								while (remaining > 0) {
									// The packet payload is written in slices of at most 1024
									// bytes.
									int amount = Math.min(remaining, 1024);
									out.write(receivedPackets[i].getByteArray(), offset, amount);
									remaining -= amount;
									offset += amount;
								}															
							} catch (Exception e) {
								e.printStackTrace();
								DXTdebug.debug_exception("DXT: readDataTo aborted!");
								monitoring = false;
								throw new IOException("connection reset by peer");
							}									
						} else {
							try {
								int remaining = length;
							
								int offset = receivedPackets[i].getDataOffset();
								while (remaining > 0) {
									int amount = remaining;
									out.write(receivedPackets[i].getByteArray(), offset, amount);
									remaining -= amount;
									offset += amount;
								}
							} catch (Exception e) {
								e.printStackTrace();
								DXTdebug.debug_exception("DXT: readDataTo aborted!");
								monitoring = false;
								throw new IOException("connection reset by peer");
							}
						}	
						
						out.flush();
						monitoring = false;
						
						bytesLeft -= length;
						fileOutputIndex += length;
						// Packets after the last requested byte are dropped, because the final
						// sector is usually only partly wanted.
						if (bytesLeft == 0) {
							break;
						}
					}
				
					if (gettingImage.get()) {
						for (DxtWiFiFileEventListener listener : wifiSDManager.fileEventListeners) {
							float progressPercentage = 0;
							try {
								// This is a fraction from 0 to 1, not a percentage.
								// fileOutputIndex is static and keeps counting across calls.
								progressPercentage = (float) fileOutputIndex / (float) loadingFile.getFile().getLength();
							} catch (Exception e) {
								e.printStackTrace();
							}
							listener.onFileLoading(loadingFile, fileOutputIndex, progressPercentage);
						}
					}
				}	
				sectorOffset = 0;
			}
		}
		dataBuffer = null;
	}
	
	
	private void initialize() {
		
		dataReceiverThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					// The consumer drains the whole queue in FIFO order before it waits, while
					// holding the lock. A producer notify can therefore never fall between the
					// drain and the wait. The thread never ends.
					synchronized(dataQueue) {
						while (dataQueue.size() > 0) {
							DataPacket packet = dataQueue.get(0);
							dataQueue.remove(0);
							processDataPacket(packet);
						}
						
						try {
							dataQueue.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}		
					}
				}
			}
		};
		dataReceiverThread.start();
		
		dvDataReceiverThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					synchronized(dvDataQueue) {
						while (dvDataQueue.size() > 0) {
							DvDataPacket packet = dvDataQueue.get(0);
							dvDataQueue.remove(0);
							// When a mode change is pending, the first DV packet that arrives in
							// the requested record mode completes the set with status 4 before
							// that packet itself is processed.
							if ((bChangeMode) && (packet.getRecordMode() == cRecMode)) {
								bChangeMode =false;
								processReceiveDvSetPacket(true, 4);
							}
							processDvDataPacket(packet);
						}
						try {
							dvDataQueue.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		dvDataReceiverThread.start();
		
		timer = new Timer("HouseKeepTimer");
		// The housekeeping task runs at once and then every 20 ms on its own timer thread.
		timer.schedule(new HouseKeepTimer(), 0, 20);
	}
	
	public void startGetFileSystem() {
		Thread task = new Thread() {
			@Override
			public void run() {
				if (device.fs == null) {
					constructSDFileSystem();
					
					// This polls every 100 ms for at most 1199 rounds, about 120 s, before
					// reporting error 102.
					int waitFor = 1200;
					while (((device == null) || (device.fs == null)) && ((--waitFor) > 0)) {
						try{
							Thread.sleep(100);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					
					if ((device == null) ||(device.fs == null)) {
						for (DxtWiFiEventListener eventListener : eventListeners) {
							eventListener.onDeviceError(102, "unformated SD card");
						}
						return;
					}
				}
			}
		};
		task.start();
	}
	
	private void startWcvrSetStateMachineTimeoutThread() {
		Thread wcvrStateMachineTimeoutThread = new Thread() {
			@Override
			public void run() {
				int timeOut = 1000;
				// wcvrSM_Timeout is re-armed after each wait. If it is still true after the next
				// wait, no reply cleared it in time.
				wcvrSM_Timeout = true;
				
				while (true) {
					lock.lock();
					try {
						// The first check runs only after the first wait, so start() has already
						// queued its entries by then. A thread that finds setInfoList empty exits.
						wcvrSM_Condition.await(timeOut, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					lock.unlock();	
					
					// While paused, this thread only keeps waiting. The branch that clears
					// setSM_Pause cannot be reached here while paused, so clearing it has to
					// happen outside this loop.
					if (setSM_Pause) {
						continue;
					}		
					else if ((setInfoList.size() > 0) && (wcvrSM_Timeout)) {
						DXTdebug.debug_JpegSize("Set State Machine Timeout!!");
						ElemIdInfo elemIdInfo = setInfoList.get(0);
						// When status bit 16 is set on the head entry, the set packet is re-sent
						// after 1 s. Otherwise timeout processing runs, and the thread pauses with
						// a 2 s wait.
						if((elemIdInfo.getstatus() & 16) == 16) {
							// The actions are posted to the handler, so they run on the looper
							// thread that created it, not on this thread.
							Message msg = wcvrStateMachineTimeoutHandler.obtainMessage(2);
							wcvrStateMachineTimeoutHandler.sendMessage(msg);
							timeOut = 1000;
							setSM_Pause = false;
						}
						else {
							DXTdebug.debug_brian("timeout");
							Message msg = wcvrStateMachineTimeoutHandler.obtainMessage(0);
							wcvrStateMachineTimeoutHandler.sendMessage(msg);
							timeOut = 2000;
							setSM_Pause = true;
						}
					} else if (setInfoList.size() > 0) {
						wcvrSM_Timeout = true;
						timeOut = 1000;
					} else {
						return;
					}
				}
			}
		};
		
		wcvrStateMachineTimeoutThread.start();
	}
	
	/**
	 * thread to check query section state machine
	 */
	private void startWcvrQueryStateMachineTimeoutThread() {		
		Thread wcvrStateMachineTimeoutThread = new Thread() {
			@Override
			public void run() {
				int timeOut = 2000;
				wcvrSMQuery_Timeout = true;
				
				while (true) {
					lock.lock();
					try {
						wcvrSMQuery_Condition.await(timeOut, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					lock.unlock();	
					if ((queryInfoList.size() > 0) && (wcvrSMQuery_Timeout)) {
						DXTdebug.debug_JpegSize("Query State Machine Timeout!!");
						Message msg = wcvrStateMachineTimeoutHandler.obtainMessage(1);
						wcvrStateMachineTimeoutHandler.sendMessage(msg);
					} else if (queryInfoList.size() > 0) {
						wcvrSMQuery_Timeout = true;
					} else {
						return;
					}
				}
			}
		};
		
		wcvrStateMachineTimeoutThread.start();
	}
	
	public void start(String username, String password, String folder) throws IOException {
		if (device == null) {
			throw new IOException("No WiFiSD device found");
		} else {
			this.folder = folder;
			try {
				DXTProtocolAbstraction.setUsername(username);
				DXTProtocolAbstraction.setPassword(password);
			} catch (IOException e) {
				throw e;
			}
			
			Looper looper = Looper.myLooper();
			DXTdebug.debug_Shun("looper : "+looper);			
			// The handler below binds to this thread's looper, so that looper must exist before
			// the handler is created.
			if(looper == null){
				Looper.prepare();
				DXTdebug.debug_Shun("new looper : "+Looper.myLooper());
			}
			
			if (wcvrStateMachineTimeoutHandler == null) {
				wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
			}
			// Looper.loop() does not return until this looper quits, so in this case the steps
			// below wait for it.
			if(looper == null && (libOperationMode & 1) == 1) {
				Looper.loop();
			}
			
			// The thread is started before the list is reset and refilled. Its first check comes
			// only after a 1 s wait.
			startWcvrSetStateMachineTimeoutThread();
			if (setInfoList.size() > 0) {
				setInfoList.clear();
			}					
			
			// set sensor rate
			if ((libOperationMode & 1) == 1) {
				ElemIdInfo elemIdInfo = new ElemIdInfo(66, 0, 0);            
			    elemIdInfo.setFunc(4);
			    elemIdInfo.setStatus(0);
			    setInfoList.add(elemIdInfo);
			}
	   
			// set recording mode
			ElemIdInfo elemIdInfo = new ElemIdInfo(65, 0, 1);
	        elemIdInfo.setFunc(4);
	        
	    	if ((libOperationMode & 1) == 1) {
	    	    elemIdInfo.setStatus(4);
	    	}
	    	else if (libOperationMode == 2) {						
	    	    elemIdInfo.setStatus(32);
	    	}
	        
	        setInfoList.add(elemIdInfo);
	        issueSetParameterPacket();	
		}
	}
	
	
	
	public void updateFolder(String folder) {
		this.folder = folder;
	}
	
	public void authenticate(final String username, final String password) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				AuthenticatePacket packet = new AuthenticatePacket(username, password);
				sendPacket(packet);
			}
		};
				
		thread.start();
	}
	
	public void getDirectory(FsDirectoryEntry entry) {
		synchronized (waitingEntries) {
			waitingEntries.add(entry);			
		}
	}
	
	public void cancelDirectoryReading(FsDirectoryEntry entry) {
		synchronized (waitingEntries) {
			waitingEntries.remove(entry);
		}
	}
	
	public void loadThumbnail(FsDirectoryEntry imageFile) {
		synchronized (waitingThumbnails) {
			waitingThumbnails.add(imageFile);
		}
	}
	
	@Override
	public void receiveCardInfoPacket(CardInfoPacket packet) {
		// Only the first card info packet builds the device; later packets are ignored.
		if (device == null) {
			device = new DxtWiFiDevice();		
			device.setIP(packet.getSDCardIP());
			device.setMacAddress(packet.getSDCardMacAddress());
			device.setDeviceInterface(packet.getSDCardInterface());
			device.setCapacity(packet.getSDCardCapacity());		
			device.setFirmwareVersion(packet.getWifiFirmwareVersion());		
			device.setSubVersion(packet.getSubVersion());
			device.setAPMode(packet.getAPMode());
			device.setFragmentMode(packet.isFragmentMode());
			device.setMajorVersion(packet.getMajorVersion());
			
			for (DxtWiFiEventListener eventListener : eventListeners) {
				eventListener.onDeviceFound(device);
			}
			
			// The receiver stops listening for info packets and starts listening for the session
			// packet types.
			receiver.removeInfoPacketListener(this);		
			
			receiver.addDataPacketListener(this);	
			receiver.addWiFiInfoPacketListener(this);
			receiver.addPasswordTypePacketListener(this);
			receiver.addWriteDataListener(this);
			receiver.addDvDataPacketListener(this);
			receiver.addWiFiOPModeChangedPacketListener(this);
			receiver.addDvSetPacketListener(this);
			receiver.addDvQueryPacketListener(this);
			
			int udpMaxIndex;
			// Extra receivers use ports UDP_CLIENT_PORT+1 to +18 when the major version is above
			// 3, and up to +21 otherwise.
			if (device.getMajorVersion() > 3) {
				udpMaxIndex = 19;
			} else {
				udpMaxIndex = 22;
			}
			
			for (int i = 1; i < udpMaxIndex; i++) {
				try {
					UDPReceiver r = new UDPReceiver(UDP_CLIENT_PORT + i);
					r.addDataPacketListener(this);								
					r.addDvDataPacketListener(this);		
					receivers.add(r);
				} catch (SocketException e) {
					e.printStackTrace();
					// On a socket failure the method returns early. The listeners added above stay
					// registered, and the parameter list and capacity status are left untouched.
					return;
				}
			}
			
			if (parameterInfoArray.size() > 0) {
				// Clearing empties the old list, which callers of getWcvrParameterInfo may still
				// hold, before the field is replaced.
				parameterInfoArray.clear();
			}
			parameterInfoArray = packet.getIdInfo();
			
			if (libOperationMode == 2) {
				for (ElemIdInfo elemInfo : parameterInfoArray) {
					if (elemInfo.getId() == 1) {
						for (DxtWiFiEventListener eventListener : eventListeners) {
							// A low value of 1 on id 1 is reported as true.
							eventListener.onCardCapacityStatus((elemInfo.getLoValue() == 1) ? true : false);
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Retrieves the parameter info list
	 * @return Parameter info array
	 */
	public ArrayList<ElemIdInfo> getWcvrParameterInfo() {
		// This returns the live list; changes made by callers are visible here.
		return parameterInfoArray;
	}
	
	/**
	 * Adds an entry to the parameter info list
	 * @param wcvrParameter Parameter to be added
	 */
	public void setWcvrParameterInfo(ElemIdInfo wcvrParameter) {
		parameterInfoArray.add(wcvrParameter);
	}

	@Override
	public void receiveDataPacket(DataPacket packet) {
		// This runs on a receiver thread. It only enqueues the packet and wakes the data thread,
		// which does the processing.
		synchronized(dataQueue) {
			dataQueue.add(packet);	
			
			try {
				dataQueue.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
