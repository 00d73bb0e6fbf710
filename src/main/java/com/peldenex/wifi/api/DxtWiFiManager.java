package com.peldenex.wifi.api;

import android.content.Context;
import android.os.Handler;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.DvDataPacket;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.ReadDataPacket;
import de.waldheinz.fs.FsDirectoryEntry;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DxtWiFiManager
		implements InfoPacketListener,
				DataPacketListener, NewDataInCardPacketListener,
				UDPReceiver.WiFiInfoPacketListener,
				UDPReceiver.PasswordTypePacketListener,
				UDPReceiver.WiFiOPModeChangedPacketListener,
				UDPReceiver.WriteDataListener,
				UDPReceiver.AnyPacketListener,
				UDPReceiver.DvDataPacketListener,
				UDPReceiver.DvSetPacketListener,
				UDPReceiver.DvQueryPacketListener {

	private static DxtWiFiManager wifiSDManager;
	public static Context androidContext;
	private static int fileOutputIndex;
	private static FileOutputStream fileOutputStream;
	public static final int MAX_TRANSFER_SECTORS = 256;
	private static final int UDP_SERVER_PORT_CVR = 28241;
	public static final int UDP_CLIENT_PORT_CVR = 28242;
	public static final int UDP_SERVER_PORT_SDV = 34568;
	public static final int UDP_CLIENT_PORT_SDV = 34569;
	public static int UDP_SERVER_PORT;
	public static int UDP_CLIENT_PORT;
	private static final int DEFAULT_TIMEOUT = 1500;
	private static final int DEFAULT_RETRY = 5;
	private static int maxRetry = DEFAULT_RETRY;
	private static final int APP_KEEP_ALIVE_TIMER = 500;
	private static final int MAX_DV_PORT_NUM = 19;

	private static DataPacket receivedPackets[];
	private static ReadDataPacket readDataPacket;
	private static int receiveWriteEnable;
	private static long wrFileStartTime = 0L;
	private static int transmitTimeout = 200;
	private static AtomicBoolean newDataInSDCard = new AtomicBoolean(false);
	private static AtomicBoolean chkPreWriteStatusDone = new AtomicBoolean(false);
	private static final Lock lock = new ReentrantLock();
	private static final Condition writeStartCondition = lock.newCondition();
	private static final Condition writeAckCondition = lock.newCondition();
	private static final Condition writeStatusCondition = lock.newCondition();
	private static final Condition chkPreWriteStatusCondition = lock.newCondition();
	private static final Condition anyPacketReceiveCondition = lock.newCondition();
	private static final Condition delayCondition = lock.newCondition();
	private static final Condition wcvrSM_Condition = lock.newCondition();
	private static final Condition wcvrSMQuery_Condition = lock.newCondition();
	static boolean monitoring = false;
	private static long tick = 0L;
	private static boolean exFatRootDone = false;
	static int logFileIndex = 0;
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private boolean dvStartReceive;
	private boolean dv_stopReceive;
	private long dvTotalXmitLen;
	private int cRecMode, changePlayFrame;
	private boolean bChangeMode, bChange;
	private Timer timer;
	private Handler pollingHandler;
	public static final int LIB_MODE_WCVR = 1;
	public static final int LIB_MODE_SPORT_CAM = 2;
	public static final int LIB_MODE_WCVR_DUAL = 3;
	private static int libOperationMode;
	private static final String TAG_00dc = "00dc";
	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();
	private ArrayList<DxtWiFiFileEventListener> fileEventListeners = new ArrayList<DxtWiFiFileEventListener>();
	private ArrayList<HashMap<String, Object>> waitingFiles = new ArrayList<HashMap<String, Object>>();
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	private ArrayList<FsDirectoryEntry> waitingThumbnails = new ArrayList<FsDirectoryEntry>();

	private ArrayList<FsDirectoryEntry> waitingAviJpgs = new ArrayList<FsDirectoryEntry>();

	private ArrayList<DataPacket> dataQueue = new ArrayList<DataPacket>();
	private AtomicBoolean enableSendGetCardInfo = new AtomicBoolean(
			false);
	private AtomicBoolean doingSendGetCardInfo = new AtomicBoolean(false);
	private AtomicBoolean doingSendAppKeepAlive = new AtomicBoolean(false);
	private boolean receiveAnyPacket = false;
	public static final int STATUS_SEARCHING_BOOT_SECTOR = 0;
	public static final int STATUS_WAITING_BOOT_SECTOR = 1;
	public static final int STATUS_GET_FSI = 2;
	public static final int STATUS_WAITING_DATA = 5;
	public DxtWiFiDevice device;
	private Handler wcvrStateMachineTimeoutHandler = null;
	private Handler mjpgPlayerHandler = null;
	private static int writeTransId;
	private static String[] SUPPORTED_IMAGE_TYPE = { "JPG", "BMP", "PNG", "RAW" };

	private int pollingCnt = 0;

	public interface VideoFileListener {
		void onStreamingModeCallback(FsDirectoryEntry virtualGeneralfile,
				boolean mode);
	}

	private ArrayList<VideoFileListener> videoFileListeners = new ArrayList<VideoFileListener>();

	private Thread dataReceiverThread;
	private Thread dvDataReceiveProcesserThread;
	private Thread dvDataReceiverThread;
	private byte[] emptyData;
	private long firstWrDateTimeFromAppStart;
	private String folder;
	private int status;
	private boolean wifiInfoQuerying;
	private boolean wifiInfoReceived;
	private ArrayList<UDPReceiver> receivers = new ArrayList<UDPReceiver>();
	private ArrayList<DvDataPacket> dvDataQueue = new ArrayList<DvDataPacket>();
	private ArrayList<DvDataInfo> dvDataInfoArray = new ArrayList<DvDataInfo>();
	private boolean wcvrSM_Timeout = false;
	private boolean wcvrSMQuery_Timeout = false;
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
	private ArrayList<DvDataInfo> dvDataPacketQueue = new ArrayList<DvDataInfo>();
	private int preProcessId = 0;
	private boolean setPreProcessId = true;
	private long receiveJpegFrames = 0L;
	private long incompleteJpegFrames = 0L;
	private ArrayList<String> oldImages = new ArrayList<String>();
	private boolean setSM_Pause = false;
	private boolean liveViewInProgress = false;
	// bit positions of the set/query flags below
	private final int SET_DEVICE_PARAMETER_LISTENER_OFFSET = 0;
	private final int SET_LIVE_VIEW_LISTENER_OFFSET = 1;
	private final int SET_GET_FILESYSTEM_OFFSET = 2;
	private final int SET_START_LIVE_VIEW_OFFSET = 3;
	private final int SET_NO_QUERY_FUNC_OFFSET = 4;
	private final int SET_DEVICE_RDY_LISTENER_OFFSET = 5;
	private final int QUERY_DEVICE_PARAMETER_LISTENER_OFFSET = 0;
	private final int QUERY_THEN_SET_OFFSET = 1;
	private final int QUERY_WSDV_REC_MODE_START_LIVEVIEW_OFFSET = 2;
	// bit masks of the set/query flags
	private final int SET_DEVICE_PARAMETER_LISTENER = 1;
	private final int SET_LIVE_VIEW_LISTENER = 2;
	private final int SET_GET_FILESYSTEM = 4;
	private final int SET_START_LIVE_VIEW = 8;
	private final int SET_NO_QUERY_FUNC = 16;
	private final int SET_DEVICE_RDY_LISTENER = 32;
	private final int QUERY_DEVICE_PARAMETER_LISTENER = 1;
	private final int QUERY_THEN_SET = 2;
	private final int QUERY_WSDV_REC_MODE_START_LIVEVIEW = 4;
	private ArrayList<ElemIdInfo> setInfoList = new ArrayList<ElemIdInfo>();
	private ArrayList<ElemIdInfo> queryInfoList = new ArrayList<ElemIdInfo>();
	private MjpegCodec mjpgPlayer = null;
	private boolean mjpgPlaying = false;
	private boolean mjpgStopByUser = false;
	private UDPReceiver receiver;
	private DatagramSocket sender;

	// /////////////////////// private //////////////////////////////
	private DxtWiFiManager() {
		try {

			// UDP_CLIENT_PORT must be set before the first instance, through the two-argument
			// factory. The no-argument one uses whatever the static holds, 0 if never set.
			receiver = new UDPReceiver(UDP_CLIENT_PORT);

			receiver.addInfoPacketListener(this);

			// Requests go out on the same socket that receives replies.
			sender = receiver.getSocket();
			sender.setBroadcast(true);

		} catch (SocketException e1) {
			// On failure receiver and sender stay null, and initialize() still runs.
			e1.printStackTrace();
		}

		initialize();
	}

	/**
	 * get the singleton instance of DxtWiFiManager
	 * 
	 * @param context
	 *            the Android context kept for the library
	 * @param mode
	 *            the library operation mode, which selects the UDP ports
	 * @return instance of DxtWiFiManager
	 */
	public static DxtWiFiManager defaultWiFiSDManager(Context context,
			int mode) {
		androidContext = context;
		libOperationMode = mode;
		// A bit test: LIB_MODE_WCVR (1) and LIB_MODE_WCVR_DUAL (3) both have bit 0 set and take
		// the CVR ports. Any mode other than these and LIB_MODE_SPORT_CAM leaves the ports
		// unchanged.
		if ((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
			UDP_SERVER_PORT = UDP_SERVER_PORT_CVR;
			UDP_CLIENT_PORT = UDP_CLIENT_PORT_CVR;
		} else if (libOperationMode == LIB_MODE_SPORT_CAM) {
			UDP_SERVER_PORT = UDP_SERVER_PORT_SDV;
			UDP_CLIENT_PORT = UDP_CLIENT_PORT_SDV;
		}
		// Ports are read only when the instance is first created. A later call with another mode
		// changes libOperationMode but not the bound port.
		return defaultWiFiSDManager();
	}

	public static DxtWiFiManager defaultWiFiSDManager() {
		if (wifiSDManager == null) {
			wifiSDManager = new DxtWiFiManager();
		}
		return wifiSDManager;
	}

	/**
	 * Changes the mode only; the UDP ports stay as chosen when the instance was created.
	 */
	public void setLibMode(int mode) {
		libOperationMode = mode;
	}

	public static int getLibMode() {
		return libOperationMode;
	}

	public void addVideoFileListener(VideoFileListener videoFileListener) {
		videoFileListeners.add(videoFileListener);
	}

	public void removeVideoFileListener(VideoFileListener videoFileListener) {
		videoFileListeners.remove(videoFileListener);
	}

	private static ByteBuffer dataBuffer;
	private static boolean readyToStartWriting = false;
	private static int packetsWritten = 0;

	private static AtomicInteger retryCount = new AtomicInteger(0);
	private static AtomicBoolean dataCollected = new AtomicBoolean();
	private static AtomicBoolean dataSending = new AtomicBoolean(false);
	private static AtomicBoolean getDataSending = new AtomicBoolean(false);
	private static AtomicInteger readDataTimerTick = new AtomicInteger(0);
	private static AtomicBoolean gettingImage = new AtomicBoolean(false);
	private static FsDirectoryEntry loadingFile;
	private static AtomicBoolean fileLoadingAborted = new AtomicBoolean(false);
	public static OutputStream outputStream = null;
	private static HashMap<Long, ByteBuffer> dataMap = new HashMap<Long, ByteBuffer>();

	/**
	 * Reads data from the card into data, sector by sector. When there is no
	 * file system or it is exFAT, blocks read before are served from a cache.
	 * 
	 * @param offset
	 *            the byte offset on the device
	 * @param data
	 *            the data buffer for data to copy to
	 * @throws IOException
	 *             if writing to outputStream fails
	 */
	@SuppressWarnings("resource")
	public synchronized static boolean readData(long offset, ByteBuffer data)
			throws IOException {

		// Static synchronized, so only one read runs at a time. The packets, flags and dataBuffer
		// used below are shared statics.
		int tmpOffset;
		boolean abort = false;
		long startSector;

		// Requires the singleton to exist with device set.
		DxtWiFiDevice device = wifiSDManager.device;
		startSector = offset / device.getSectorSize();
		long startSector_backup = startSector;
		tmpOffset = (int) (offset % device.getSectorSize());

		// Without a parsed file system, or on exFAT, a read lying fully inside a block fetched
		// earlier is answered from dataMap without sending a request.
		if (device.fs == null || device.isExFat == true) {
			for (Long key_start : dataMap.keySet()) {
				long sectorStart = (long) key_start.intValue()
						* device.getSectorSize();
				ByteBuffer buff = dataMap.get(key_start);
				buff.rewind();

				// tmpBuffer is stored without a flip, so limit is its whole allocated size.
				long sectorEnd = sectorStart + buff.limit();
				if (offset >= sectorStart
						&& data.remaining() + offset <= sectorEnd) {
					data.put(buff.array(), (int) (offset - sectorStart),
							data.remaining());
					return true;
				}
			}
		}

		// Sectors spanned by the request. The first sector supplies sectorSize - tmpOffset bytes,
		// and the rest are rounded up. With 512-byte sectors, tmpOffset 100 and 1000 bytes wanted,
		// (1000 - 412) / 512 rounds up to 2, plus 1 gives 3 sectors. With nothing remaining and
		// tmpOffset 0 this yields 0, and nothing is requested.
		int needPlayToRead = (int) Math.ceil((double) (data.remaining()
				- (device.getSectorSize() - tmpOffset))
				/ device.getSectorSize()) + 1;
		DXTdebug.debug_read("DXT: readData,startSector=" + startSector
				+ ",numSectors=" + needPlayToRead);

		ByteBuffer tmpBuffer = ByteBuffer.allocate(device.getSectorSize()
				* needPlayToRead);
		dataBuffer = data;

		synchronized (dataBuffer) {
			int sectors = needPlayToRead;
			retryCount.set(0);
			while (sectors > 0 && !abort) {
                // Checked before every chunk; once set, the remaining chunks are not requested.
                if (fileLoadingAborted.get() == true)
                    break;
				try {
					dataCollected.set(false);
					int sectorsToSend;
					// One request asks for at most MAX_TRANSFER_SECTORS sectors. For example, 600
					// sectors go out as 256, 256 and 88.
					if (sectors > MAX_TRANSFER_SECTORS) {
						sectorsToSend = MAX_TRANSFER_SECTORS;
					} else {
						sectorsToSend = sectors;
					}

					sectors -= sectorsToSend;
					// The LBA is relative to bpbLBA. startSector is advanced only after the LBA is
					// set, so each request starts where the previous chunk ended.
					readDataPacket.setLBA(device.bpbLBA + startSector);
					startSector += sectorsToSend;
					readDataPacket.setSecotrs(sectorsToSend);
					// Each chunk gets a new transfer ID, while the resends below repeat the same
					// ID and LBA.
					readDataPacket.incrementTransferID();
					wifiSDManager.doSendReadDataPacket();
					long timeout = DEFAULT_TIMEOUT;
					readDataPacket.getSectors();
					device.getSectionSize();

					// Waiting needs dataBuffer's monitor. This method never sets dataCollected
					// itself, so the wait ends on a notify of dataBuffer or after DEFAULT_TIMEOUT
					// ms.
					dataBuffer.wait(timeout);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				while (!dataCollected.get() && !abort) {

					DXTdebug.debug_read("DXT: timeout receiving data:");
					// retryCount is reset once per call, not per chunk, so all chunks share one
					// budget. With maxRetry 5 the request is resent at most six times in total
					// before giving up.
					if (retryCount.getAndIncrement() > maxRetry)
						break;

					wifiSDManager.doSendReadDataPacket();

					long timeout = DEFAULT_TIMEOUT;
					try {
						readDataPacket.getSectors();
						device.getSectionSize();
						synchronized (dataBuffer) {
							dataBuffer.wait(timeout);
						}
					} catch (Exception e) {

						e.printStackTrace();
					}

				}

				int len;
				// After the retries run out, the outer loop stops with data only partly filled.
				if (dataCollected.get() == false)
					break;

				int cnt = 0;
				while (cnt < receivedPackets.length) {

					// The cache copy keeps whole packet payloads, including bytes before offset
					// and past the requested length.
					if (device.fs == null || device.isExFat == true)
						tmpBuffer.put(receivedPackets[cnt].getByteArray(),
								receivedPackets[cnt].getDataOffset(),
								receivedPackets[cnt].getDataLength());

					len = Math.min(receivedPackets[cnt].getDataLength(),
							data.remaining());
					// Only the first packet of the first chunk skips the leading tmpOffset bytes,
					// because tmpOffset is cleared after each chunk. Every later packet is copied
					// from its start.
					if (cnt == 0 && tmpOffset > 0) {
						len = Math.min(
								receivedPackets[cnt].getDataLength()
										- tmpOffset, data.remaining());
						data.put(receivedPackets[cnt].getByteArray(),
								receivedPackets[cnt].getDataOffset()
										+ tmpOffset, len);
					} else {
						data.put(receivedPackets[cnt].getByteArray(),
								receivedPackets[cnt].getDataOffset(), len);
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.write(
									receivedPackets[cnt].getByteArray(),
									receivedPackets[cnt].getDataOffset(), len);

							fileOutputStream.flush();
						} catch (Exception e) {

							e.printStackTrace();
						}

					}

					// A failing outputStream is dropped and fileLoadingAborted is set, so this and
					// later reads stop at the check before the next chunk. This method never
					// clears the flag.
					if (outputStream != null) {
						synchronized (outputStream) {
							try {
								outputStream.write(
										receivedPackets[cnt].getByteArray(),
										receivedPackets[cnt].getDataOffset(),
										len);
								outputStream.flush();
								DXTdebug.debug_read("DXT outputstream written");
							} catch (IOException e) {

								e.printStackTrace();
								outputStream = null;
                                fileLoadingAborted.set(true);
								throw e;
							} catch (Exception e) {
								e.printStackTrace();
								outputStream = null;
                                fileLoadingAborted.set(true);
								throw new IOException("outputStream");
							}
						}
					}

					// A cache entry is stored only when the request is fully satisfied, keyed by
					// the first sector of the read. A read that runs out of retries or is aborted
					// leaves nothing cached.
					if (data.remaining() == 0) {
						if (device.fs == null || device.isExFat == true)
							dataMap.put(startSector_backup, tmpBuffer);
						break;
					}

					cnt++;
				}// while
				if (gettingImage.get()) {
					for (DxtWiFiFileEventListener listener : DxtWiFiManager.wifiSDManager.fileEventListeners) {
						float progress = 0;
						// Progress is bytes delivered so far, fileOutputIndex plus data's
						// position, over the file length. If it cannot be computed, listeners get
						// 0.
						try {
							progress = (float) (fileOutputIndex + data
									.position())
									/ loadingFile.getFile().getLength();
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.onFileLoading(loadingFile, fileOutputIndex
								+ data.position(), progress);
					}
				}
				// partial sector
				tmpOffset = 0;
			}// while sectors > 0
		}// sync
		// Cleared so the static field no longer refers to the caller's buffer after return.
		dataBuffer = null;
		return true;

	}

}
