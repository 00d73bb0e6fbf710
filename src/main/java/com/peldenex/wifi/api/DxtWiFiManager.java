/*
 * Connects an Android app over UDP to a card device through one shared manager that discovers the
 * device by broadcast, reads and writes card sectors, builds a FAT32 or exFAT file system, serves
 * queued file jobs, rebuilds streamed video frames and runs a set/query parameter protocol.
 * Receiver callbacks queue packets for two workers running processDataPacket and
 * processDvDataPacket. A blocking read sends the ReadDataPacket and waits on dataBuffer until
 * receivedPackets is full. A 20 ms HouseKeepTimer starts queued jobs one at a time via the
 * getDataSending flag. Parameter requests wait in setInfoList and queryInfoList; each reply
 * consumes the head.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.peldenex.wifi.protocol.AuthenticatePacket;
import com.peldenex.wifi.protocol.CardInfoPacket;
import com.peldenex.wifi.protocol.DV_Parameter;
import com.peldenex.wifi.protocol.DV_QueryParameter;
import com.peldenex.wifi.protocol.DXTPacket;
import com.peldenex.wifi.protocol.DXTProtocolAbstraction;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.DvDataPacket;
import com.peldenex.wifi.protocol.DvQueryParameterPacket;
import com.peldenex.wifi.protocol.DvSetParameterPacket;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.GetCardInfoPacket;
import com.peldenex.wifi.protocol.PasswordTypePacket;
import com.peldenex.wifi.protocol.QueryWiFiInfoPacket;
import com.peldenex.wifi.protocol.ReadDataPacket;
import com.peldenex.wifi.protocol.SetWiFiInfoPacket;
import com.peldenex.wifi.protocol.SwapWiFiOPModePacket;
import com.peldenex.wifi.protocol.Utility;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoPacket;
import com.peldenex.wifi.protocol.WiFiOPModeChangedPacket;
import com.peldenex.wifi.protocol.WriteDataAckPacket;
import com.peldenex.wifi.protocol.WriteDataPacket;
import com.peldenex.wifi.protocol.WriteDataStartAckPacket;
import com.peldenex.wifi.protocol.WriteDataStartPacket;
import com.peldenex.wifi.protocol.WriteDataStatusPacket;
import com.peldenex.wifi.protocol.WriteDataStatusResponsePacket;
import com.peldenex.wifi.protocol.WriteDataStopAckPacket;
import com.peldenex.wifi.protocol.WriteDataStopPacket;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.exfat.ExFatFileSystem;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives packets through the UDPReceiver callbacks, reassembles video frames, and reports WiFi
 * info, battery changes and frames to the registered listeners.
 *
 * Receives every packet type from UDPReceiver. The read state, buffers and lock are static, so
 * they are shared by all instances.
 *
 * Receives device packets through many listener callbacks and hands results to the registered
 * event listeners. Request and reply are matched only by order: a reply always answers the head of
 * setInfoList or queryInfoList.
 */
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

	/**
	 * Single shared instance. Static methods such as readData and writeData, and the handler
	 * classes, reach instance state through it. closeDevice sets it back to null, so the next
	 * defaultWiFiSDManager call builds a fresh manager with new receivers and a new timer.
	 */
	private static DxtWiFiManager wifiSDManager;
	public static Context androidContext;
	/**
	 * Byte position within the file being loaded. doLoadFiles starts it at the requested start
	 * position and advances it after each read, and readData and readDataTo use it to work out the
	 * progress they report through onFileLoading.
	 */
	private static int fileOutputIndex;
	/**
	 * When set, readData also copies every chunk it hands out into this stream and flushes after
	 * each one. A failing write here is printed and the read goes on.
	 */
	private static FileOutputStream fileOutputStream;
	/**
	 * Upper bound on sectors per read request; a longer read is split into requests, so 600
	 * sectors go out as 256, 256 and 88.
	 */
	public static final int MAX_TRANSFER_SECTORS = 256;
	/**
	 * Server ports receive requests and client ports are where this side listens. The CVR pair is
	 * used when the mode has bit 0 set, and the SDV pair in sport-camera mode.
	 */
	private static final int UDP_SERVER_PORT_CVR = 28241;
	public static final int UDP_CLIENT_PORT_CVR = 28242;
	public static final int UDP_SERVER_PORT_SDV = 34568;
	public static final int UDP_CLIENT_PORT_SDV = 34569;
	/**
	 * Chosen by defaultWiFiSDManager(context, mode) before the singleton exists, and both are 0
	 * until then. receiveCardInfoPacket opens extra receivers on the ports just above
	 * UDP_CLIENT_PORT.
	 */
	public static int UDP_SERVER_PORT;
	public static int UDP_CLIENT_PORT;
	/**
	 * Milliseconds each reader or writer waits for a reply before it resends or asks for status.
	 */
	private static final int DEFAULT_TIMEOUT = 1500;
	/**
	 * Retry counters are tested with getAndIncrement() > maxRetry, so counts 0 to 5 still allow a
	 * resend and the seventh missed reply fails: six resends after the first request.
	 */
	private static final int DEFAULT_RETRY = 5;
	private static int maxRetry = DEFAULT_RETRY;
	/**
	 * Milliseconds the keep-alive thread sleeps after sending before it clears its busy flag. With
	 * the 20 ms timer this sends a keep-alive roughly every half second.
	 */
	private static final int APP_KEEP_ALIVE_TIMER = 500;
	/**
	 * Devices with a major version above 3 get extra receivers on the 18 ports UDP_CLIENT_PORT+1
	 * to +18; older ones get +1 to +21.
	 */
	private static final int MAX_DV_PORT_NUM = 19;

	/**
	 * One slot per section of the request in flight, indexed by the reply's count divided by the
	 * section size. It is replaced by a fresh array at each send, and a read counts as complete
	 * only when no slot is null.
	 */
	private static DataPacket receivedPackets[];
	/**
	 * The one read request object, reused for every read; its transfer ID is how processDataPacket
	 * tells replies to the current request from late ones. It is created in constructSDFileSystem
	 * or chkPreWriteStatus.
	 */
	private static ReadDataPacket readDataPacket;
	/**
	 * Write-enabled flag from the latest write ack or status response; a value of 0 also clears
	 * readyToStartWriting.
	 */
	private static int receiveWriteEnable;
	/**
	 * Sent in the WriteDataStopPacket that writeSDStop builds; set through setWriteFileStartTime.
	 */
	private static long wrFileStartTime = 0L;
	/**
	 * Timer ticks of 20 ms without read progress after which HouseKeepTimer releases a stuck
	 * getDataSending: 200 ticks is about 4 seconds.
	 */
	private static int transmitTimeout = 200;
	/**
	 * Set when the card reports new data; doUpdateFileSystem reloads the tree on a later timer
	 * tick and clears it.
	 */
	private static AtomicBoolean newDataInSDCard = new AtomicBoolean(false);
	private static AtomicBoolean chkPreWriteStatusDone = new AtomicBoolean(false);
	/**
	 * The single lock behind every Condition below. The waiters that send a request take it before
	 * sending, so the reply handler, which needs the same lock to signal, cannot signal before the
	 * wait has begun.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * writeSDStart waits here for receiveWriteDataStartAckPacket.
	 */
	private static final Condition writeStartCondition = lock.newCondition();
	/**
	 * writeData waits here after each section; receiveWriteDataAckPacket signals it.
	 */
	private static final Condition writeAckCondition = lock.newCondition();
	/**
	 * writeData waits here after asking for status; receiveWriteDataStatusResponsePacket signals
	 * it.
	 */
	private static final Condition writeStatusCondition = lock.newCondition();
	/**
	 * The thread started by chkPreWriteStatus waits here until processDataPacket has handled the
	 * FSInfo reply.
	 */
	private static final Condition chkPreWriteStatusCondition = lock.newCondition();
	/**
	 * The poll thread of doSendGetCardInfo waits here for receiveAnyPacket.
	 */
	private static final Condition anyPacketReceiveCondition = lock.newCondition();
	/**
	 * Awaited with a 400 ms timeout by the DV receive loops, which recheck their stop flags after
	 * each wait.
	 */
	private static final Condition delayCondition = lock.newCondition();
	/**
	 * The set timeout thread waits here; processReceiveDvSetPacket signals it when a set reply
	 * arrives.
	 */
	private static final Condition wcvrSM_Condition = lock.newCondition();
	/**
	 * The query timeout thread waits here; receiveDvQueryPacket signals it.
	 */
	private static final Condition wcvrSMQuery_Condition = lock.newCondition();
	/**
	 * True while readDataTo is writing a packet's bytes to its output stream.
	 */
	static boolean monitoring = false;
	/**
	 * Counts timer runs while no device is known. A card-info broadcast goes out when tick % 10 ==
	 * 9, that is every tenth run, and the WiFi-info check keys off tick % 50 == 49.
	 */
	private static long tick = 0L;
	/**
	 * Set by the worker thread in getRoot when its root read ends; getRoot polls it.
	 */
	private static volatile boolean exFatRootDone = false;
	static int logFileIndex = 0;
	/**
	 * Digits indexed by a 4-bit value in bytesToHex.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * True during a DV receive session. processDvDataPacket ignores packets while it is false, and
	 * the frame worker loops while it is true.
	 */
	private boolean dvStartReceive;
	/**
	 * Set to end a DV session; the receive loops check it every 400 ms.
	 */
	private boolean dv_stopReceive;
	/**
	 * Reset to 0 at the start of each DV session; in recorder modes writeDvFileTo leaves its loop
	 * once it equals maxLen.
	 */
	private long dvTotalXmitLen;
	/**
	 * cRecMode is the record mode expected after startRecMode or stopRecMode; changePlayFrame is
	 * the frame the MJPEG play thread jumps to.
	 */
	private int cRecMode, changePlayFrame;
	/**
	 * bChangeMode is set while a record-mode change waits for confirmation from the DV stream;
	 * bChange asks the play thread to jump to changePlayFrame.
	 */
	private boolean bChangeMode, bChange;
	/**
	 * Runs HouseKeepTimer every 20 ms from construction until closeDevice.
	 */
	private Timer timer;
	/**
	 * A wsdPollingHandler that counts missed polls; null while polling is off. The poll thread
	 * reads it once per poll.
	 */
	private Handler pollingHandler;
	public static final int LIB_MODE_WCVR = 1;
	public static final int LIB_MODE_SPORT_CAM = 2;
	public static final int LIB_MODE_WCVR_DUAL = 3;
	/**
	 * Mode bits. Recorder paths test (mode & LIB_MODE_WCVR), so modes 1 and 3 both take them,
	 * while sport-camera paths compare for equality with 2.
	 */
	private static int libOperationMode;
	/**
	 * Chunk tag expected 8 bytes before the data offset of a frame's first DV packet, followed by
	 * a 4-byte little-endian length.
	 */
	private static final String TAG_00dc = "00dc";
	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();
	private ArrayList<DxtWiFiFileEventListener> fileEventListeners = new ArrayList<DxtWiFiFileEventListener>();
	/**
	 * File loads waiting for doLoadFiles, each a map with keys file, width, height and, when
	 * queued by loadFile, startPosition. The head is the one being loaded.
	 */
	private ArrayList<HashMap<String, Object>> waitingFiles = new ArrayList<HashMap<String, Object>>();
	/**
	 * Directory entries waiting for doGetDirectories; the head is removed only when its read has
	 * ended.
	 */
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	/**
	 * Images waiting for doGetThumbnails, handled from the head.
	 */
	private ArrayList<FsDirectoryEntry> waitingThumbnails = new ArrayList<FsDirectoryEntry>();

	/**
	 * AVI files whose first video frame doGetAviJpgs decodes as a thumbnail.
	 */
	private ArrayList<FsDirectoryEntry> waitingAviJpgs = new ArrayList<FsDirectoryEntry>();

	/**
	 * DataPackets handed over by receiver threads; dataReceiverThread drains it in arrival order.
	 */
	private ArrayList<DataPacket> dataQueue = new ArrayList<DataPacket>();
	/**
	 * Set by enablePollingWSD; doSendGetCardInfo starts a poll only while it is true.
	 */
	private AtomicBoolean enableSendGetCardInfo = new AtomicBoolean(
			false);
	/**
	 * True while a poll thread runs, so at most one runs at a time; enablePollingWSD(false) sets
	 * it to keep new polls from starting.
	 */
	private AtomicBoolean doingSendGetCardInfo = new AtomicBoolean(false);
	/**
	 * True from the start of a keep-alive thread until it has slept APP_KEEP_ALIVE_TIMER.
	 */
	private AtomicBoolean doingSendAppKeepAlive = new AtomicBoolean(false);
	//Debug Session, Use to Determine whether application receive packets in time.
	private boolean receiveAnyPacket = false;
	/**
	 * Steps of processDataPacket's reply handling when no reader waits: searching reads the sector
	 * at LBA 0, waiting-boot-sector reads the partition's boot sector, get-FSI checks the FSInfo
	 * sector, and waiting-data means the file system is built.
	 */
	public static final int STATUS_SEARCHING_BOOT_SECTOR = 0;
	public static final int STATUS_WAITING_BOOT_SECTOR = 1;
	public static final int STATUS_GET_FSI = 2;
	public static final int STATUS_WAITING_DATA = 5;
	/**
	 * Null until the first CardInfoPacket. While it is null HouseKeepTimer only broadcasts
	 * discovery requests, and a failed exFAT mount sets it back to null.
	 */
	public DxtWiFiDevice device;
	/**
	 * This handler is created lazily by the first set or query call. The no-argument Handler
	 * constructor binds to the calling thread's Looper, so that first call must come from a thread
	 * that has one; start binds it to the main Looper when its thread has none.
	 */
	private Handler wcvrStateMachineTimeoutHandler = null;
	/**
	 * Created by playMjpeg on the calling thread; it starts the play thread for each posted
	 * MjpgPlayInfo.
	 */
	private Handler mjpgPlayerHandler = null;
	/**
	 * Transfer ID of the write in progress; acks carrying another ID reset packetsWritten to 0.
	 */
	private static int writeTransId;
	/**
	 * Extensions accepted by isSupportedImageType, compared ignoring case.
	 */
	private static String[] SUPPORTED_IMAGE_TYPE = { "JPG", "BMP", "PNG", "RAW" };

	/**
	 * Consecutive polls without any reply, counted on the polling handler's thread; a reply resets
	 * it to 0.
	 */
	private int pollingCnt = 0;

	/**
	 * Told whether a video can be streamed, by checkVideoStreamability and checkAviStreamability.
	 */
	public interface VideoFileListener {
		void onStreamingModeCallback(FsDirectoryEntry virtualGeneralfile,
				boolean mode);
	}

	private ArrayList<VideoFileListener> videoFileListeners = new ArrayList<VideoFileListener>();

	private Thread dataReceiverThread;
	private Thread dvDataReceiveProcesserThread;
	private Thread dvDataReceiverThread;
	/**
	 * Zero-filled buffer of one cluster that integrateDvDataPacket writes, up to 7168 bytes at a
	 * time, in place of a missing packet. It is created at the start of a DV session and dropped
	 * at its end.
	 */
	private byte[] emptyData;
	/**
	 * Files created at or after this value count as new in LoadNewFile(directory); at its default
	 * 0, any file with a non-negative creation time counts.
	 */
	private long firstWrDateTimeFromAppStart;
	/**
	 * Subfolder of external storage that doLoadFiles writes loaded files into.
	 */
	private String folder;
	/**
	 * Which reply processDataPacket expects when no read waits on dataBuffer; one of the STATUS_
	 * values.
	 */
	private int status;
	/**
	 * While true, the next WiFi-info reply goes to listeners and then clears it. It also holds off
	 * the periodic WiFi-info query.
	 */
	private boolean wifiInfoQuerying;
	/**
	 * Set by every WiFi-info reply. The periodic check clears it, sends a query and reports a read
	 * error when it is still false shortly after.
	 */
	private boolean wifiInfoReceived;
	/**
	 * Extra receivers opened by receiveCardInfoPacket; closeDevice closes them.
	 */
	private ArrayList<UDPReceiver> receivers = new ArrayList<UDPReceiver>();
	/**
	 * DV packets from receiver threads waiting for dvDataReceiverThread.
	 */
	private ArrayList<DvDataPacket> dvDataQueue = new ArrayList<DvDataPacket>();
	/**
	 * Frames being assembled, one DvDataInfo per transfer ID.
	 */
	private ArrayList<DvDataInfo> dvDataInfoArray = new ArrayList<DvDataInfo>();
	/**
	 * Set by the set timeout thread before each wait and cleared when a set reply arrives; still
	 * true after a wait means no reply came.
	 */
	private boolean wcvrSM_Timeout = false;
	/**
	 * Same pattern for the query timeout thread and query replies.
	 */
	private boolean wcvrSMQuery_Timeout = false;
	/**
	 * Last known hi and lo values of each parameter ID. Filled from the card-info packet and
	 * updated after set replies, sport-camera query replies and battery changes.
	 */
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
	/**
	 * Complete frames handed on by processDvDataPacket, waiting for the session worker.
	 */
	private ArrayList<DvDataInfo> dvDataPacketQueue = new ArrayList<DvDataInfo>();
	/**
	 * Transfer ID of the frame handed on or dropped last; frames whose ID lies within 100 at or
	 * below it are late and ignored.
	 */
	private int preProcessId = 0;
	/**
	 * True until the first packet of a session, which seeds preProcessId.
	 */
	private boolean setPreProcessId = true;
	/**
	 * Frames that reached the integrate step, and frames lost to missing packets, bad headers or
	 * timeouts, counted since the session start.
	 */
	private long receiveJpegFrames = 0L;
	private long incompleteJpegFrames = 0L;
	/**
	 * Keys of images already seen, each the file name followed by its length.
	 */
	private ArrayList<String> oldImages = new ArrayList<String>();
	/**
	 * True after a missed set reply has been turned into a query; the set timeout thread idles
	 * until that query's reply clears it.
	 */
	private boolean setSM_Pause = false;
	/**
	 * True while a sport-camera live view session runs; setAppConnect(false) then turns live view
	 * off first.
	 */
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
	/**
	 * Set requests not yet acknowledged, in sending order. issueSetParameterPacket sends only
	 * index 0, and each set reply removes it.
	 */
	private ArrayList<ElemIdInfo> setInfoList = new ArrayList<ElemIdInfo>();
	/**
	 * Query requests in the same form; receiveDvQueryPacket removes the head for each reply.
	 */
	private ArrayList<ElemIdInfo> queryInfoList = new ArrayList<ElemIdInfo>();
	/**
	 * Parsed AVI chosen by checkAviStreamability; playMjpeg, the play thread and the getMjpg
	 * getters read it.
	 */
	private MjpegCodec mjpgPlayer = null;
	/**
	 * True while the play thread runs; set false when playback stops or passes the last frame.
	 */
	private boolean mjpgPlaying = false;
	/**
	 * Asks the play thread to stop; the thread clears it on exit, and playMjpeg waits on that.
	 */
	private boolean mjpgStopByUser = false;
	/**
	 * Listens on UDP_CLIENT_PORT. Its socket doubles as the sender, so requests leave from the
	 * port that replies come back to.
	 */
	private UDPReceiver receiver;
	private DatagramSocket sender;

	// /////////////////////// private //////////////////////////////
	private DxtWiFiManager() {
		// A SocketException here leaves receiver null; HouseKeepTimer then tries again to create
		// it on each run.
		try {

			receiver = new UDPReceiver(UDP_CLIENT_PORT);

			receiver.addInfoPacketListener(this);

			sender = receiver.getSocket();
			sender.setBroadcast(true);

		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		// Starts the packet workers and the 20 ms timer, also when the receiver could not be
		// opened.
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
		// Modes 1 and 3 share bit 0 and use the CVR ports; mode 2 uses the SDV ports; any other
		// mode leaves the ports as they were.
		if ((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
			UDP_SERVER_PORT = UDP_SERVER_PORT_CVR;
			UDP_CLIENT_PORT = UDP_CLIENT_PORT_CVR;
		} else if (libOperationMode == LIB_MODE_SPORT_CAM) {
			UDP_SERVER_PORT = UDP_SERVER_PORT_SDV;
			UDP_CLIENT_PORT = UDP_CLIENT_PORT_SDV;
		}
		// The ports only matter when this call creates the singleton, since the receiver binds its
		// port in the constructor.
		return defaultWiFiSDManager();
	}

	public static DxtWiFiManager defaultWiFiSDManager() {
		// Returns the existing manager without looking at the ports; a first call through this
		// overload creates it with both ports still 0.
		if (wifiSDManager == null) {
			wifiSDManager = new DxtWiFiManager();
		}
		return wifiSDManager;
	}

	public void setLibMode(int mode) {
		// Changes the mode without changing the ports chosen at creation.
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
	 * file system or it is exFAT, the block read last is served from a cache.
	 * 
	 * @param offset
	 *            the byte offset on the device
	 * @param data
	 *            the data buffer for data to copy to
	 * @throws IOException
	 *             if writing to outputStream fails, the card does not answer within the
	 *             retries, or the read is aborted
	 */
	@SuppressWarnings("resource")
	public synchronized static boolean readData(long offset, ByteBuffer data)
			throws IOException {

		int tmpOffset;
		boolean abort = false;
		long startSector;

		// All sizes below come from the singleton's device, which must be set.
		DxtWiFiDevice device = wifiSDManager.device;
		// Example: with 512-byte sectors, offset 1300 gives startSector 2 and tmpOffset 276, the
		// skip into the first sector.
		startSector = offset / device.getSectorSize();
		// Kept as the cache key, because startSector advances with each chunk.
		long startSector_backup = startSector;
		tmpOffset = (int) (offset % device.getSectorSize());

		// Without a parsed file system, or on exFAT, a read lying fully inside the block fetched
		// last is answered from dataMap without sending a request.
		if (device.fs == null || device.isExFat == true) {
			// dataMap holds at most one block keyed by its first sector. With key 10, 512-byte
			// sectors and a 3-sector block, any read lying wholly inside bytes 5120 to 6655 is
			// copied from it.
			for (Long key_start : dataMap.keySet()) {
				long sectorStart = (long) key_start.intValue()
						* device.getSectorSize();
				ByteBuffer buff = dataMap.get(key_start);
				// rewind resets the position but leaves the limit at the block size, which bounds
				// the match.
				buff.rewind();

				long sectorEnd = sectorStart + buff.limit();
				if (offset >= sectorStart
						&& data.remaining() + offset <= sectorEnd) {
					data.put(buff.array(), (int) (offset - sectorStart),
							data.remaining());
					return true;
				}
			}
		}

		// Sectors spanned: the bytes after the first sector's tail, rounded up to sectors, plus
		// the first. 1000 bytes at tmpOffset 276 give (1000-236)/512 rounded up to 2, so 3; 100
		// bytes there give a negative ratio that rounds to 0, so 1.
		int sectorsToRead = (int) Math.ceil((double) (data.remaining()
				- (device.getSectorSize() - tmpOffset))
				/ device.getSectorSize()) + 1;
		DXTdebug.debug_read("DXT: readData,startSector=" + startSector
				+ ",numSectors=" + sectorsToRead);

		// Collects whole sectors for the cache when no FAT file system is parsed or the card is
		// exFAT.
		ByteBuffer tmpBuffer = ByteBuffer.allocate(device.getSectorSize()
				* sectorsToRead);
		// Publishing data as dataBuffer tells processDataPacket that a reader waits, so complete
		// replies wake it instead of driving the file-system bootstrap.
		dataBuffer = data;

		// The monitor is held while sending, so the notify in processDataPacket, which needs the
		// same monitor, cannot run before wait releases it.
		synchronized (dataBuffer) {
			int sectors = sectorsToRead;
			// Reset once per call, so retries are counted across all chunks of this read.
			retryCount.set(0);
			while (sectors > 0 && !abort) {
                // Checked before every chunk; once set, the read fails before the next chunk.
                if (fileLoadingAborted.get() == true) {
                    dataBuffer = null;
                    throw new IOException("read aborted");
                }
				try {
					dataCollected.set(false);
					int sectorsToSend;
					if (sectors > MAX_TRANSFER_SECTORS) {
						sectorsToSend = MAX_TRANSFER_SECTORS;
					} else {
						sectorsToSend = sectors;
					}

					sectors -= sectorsToSend;
					// LBAs on the wire are absolute: the partition start bpbLBA plus the
					// partition-relative sector.
					readDataPacket.setLBA(device.bpbLBA + startSector);
					startSector += sectorsToSend;
					readDataPacket.setSecotrs(sectorsToSend);
					// A new transfer ID per chunk makes processDataPacket drop replies that belong
					// to an earlier chunk.
					readDataPacket.incrementTransferID();
					// The static doSendReadDataPacket gives receivedPackets one empty slot per
					// section of this chunk.
					wifiSDManager.doSendReadDataPacket();
					long timeout = DEFAULT_TIMEOUT;
					readDataPacket.getSectors();
					device.getSectionSize();

					// Returns on notify, on timeout or spuriously; only dataCollected tells
					// whether the chunk has arrived.
					dataBuffer.wait(timeout);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Resends with the same transfer ID. doSendReadDataPacket replaces
				// receivedPackets, so every section of the chunk must arrive again after a resend.
				while (!dataCollected.get() && !abort) {

					DXTdebug.debug_read("DXT: timeout receiving data:");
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
				// After the retries run out, the read fails with data only partly filled.
				if (dataCollected.get() == false) {
					dataBuffer = null;
					throw new IOException("retry count > maxTry=" + maxRetry);
				}

				// Copies sections in order and stops once data is full, so bytes past the request
				// in the last sector are dropped. Continuing the example, section 0 contributes
				// from byte 276 onward.
				int cnt = 0;
				while (cnt < receivedPackets.length) {

					if (device.fs == null || device.isExFat == true)
						tmpBuffer.put(receivedPackets[cnt].getByteArray(),
								receivedPackets[cnt].getDataOffset(),
								receivedPackets[cnt].getDataLength());

					len = Math.min(receivedPackets[cnt].getDataLength(),
							data.remaining());
					// tmpOffset is non-zero only for the first chunk, since it is set to 0 after
					// each chunk.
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
					// Receives the same byte count as data for each section.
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

					// A failing outputStream is dropped and fileLoadingAborted is set, so later
					// reads fail at the check before the first chunk. This method never clears
					// the flag.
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
					// the first sector of the read, and replaces the block cached before. A read
					// that runs out of retries or is aborted leaves nothing cached.
					if (data.remaining() == 0) {
						if (device.fs == null || device.isExFat == true) {
							dataMap.clear();
							dataMap.put(startSector_backup, tmpBuffer);
						}
						break;
					}

					cnt++;
				}// while
				// Progress is fileOutputIndex plus bytes filled so far over the file length: index
				// 0 with 300000 of 1200000 bytes gives 0.25. A failed length lookup reports 0.
				if (gettingImage.get()) {
					for (DxtWiFiFileEventListener listener : DxtWiFiManager.wifiSDManager.fileEventListeners) {
						float progress = 0;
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
		// Null again marks that no read is waiting.
		dataBuffer = null;
		return true;

	}

	/**
	 * Writes data to the card at the partition-relative byte offset, one section per
	 * WriteDataPacket, each acknowledged before the next. When an ack does not come, a
	 * WriteDataStatusPacket asks for the card's written index, and sending goes on from there.
	 */
	public synchronized static void writeData(long offset, ByteBuffer src) throws IOException {
		DxtWiFiDevice device = wifiSDManager.device;
		// Example: sections of 8 sectors of 512 bytes hold 4096 bytes, so 10000 bytes make 3
		// sections, the last 1808 bytes long.
		int sectionBytes = device.getSectionSize() * device.getSectorSize();
		byte[] data = new byte[src.remaining()];
		src.get(data);
		int sections = (data.length + sectionBytes - 1) / sectionBytes;
		int retry = 0;
		// Held for the whole write; each await releases it so the ack handlers, which take the
		// same lock, can update packetsWritten and signal.
		lock.lock();
		try {
			WriteDataPacket.incrementTransferId();
			// The ack's transID is read back as a signed 16-bit value.
			writeTransId = (short) WriteDataPacket.getTransId();
			// Index of the next section. The ack handlers replace it with the card's written
			// index, and that is what moves the loop forward.
			packetsWritten = 0;
			while (packetsWritten < sections) {
				// writeSDStart must have been acknowledged first, and an ack or status reply with
				// write-enabled 0 clears the flag and ends the write with an exception.
				if (!readyToStartWriting)
					throw new IOException("write not enabled");
				// Section index goes to LBA bpbLBA + offset/sectorSize + index*sectionSize: with
				// bpbLBA 8192, offset 1048576, 512-byte sectors and 8-sector sections, section 2
				// goes to 10256.
				int index = packetsWritten;
				// WriteDataPacket copies from array() at position(), so each section is wrapped
				// straight from data.
				wifiSDManager.sendPacket(new WriteDataPacket(ByteBuffer.wrap(data, index * sectionBytes,
						Math.min(sectionBytes, data.length - index * sectionBytes)),
						device.bpbLBA + offset / device.getSectorSize() + (long) index * device.getSectionSize(),
						sections, index, (int) (offset % device.getSectorSize())));
				// On a missed ack the card is asked for status and its reply sets packetsWritten,
				// to 0 when its transfer ID differs, so the loop resends from there. A missed
				// status reply resends the same index.
				if (!writeAckCondition.await(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)) {
					// retry counts missed acks across all sections of this call.
					if (retry++ > maxRetry)
						throw new IOException("retry count > maxTry=" + maxRetry);
					wifiSDManager.sendPacket(new WriteDataStatusPacket());
					writeStatusCondition.await(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
				}
			}
		} catch (InterruptedException e) {
			throw new IOException("write interrupted");
		} finally {
			lock.unlock();
		}
	}


    /**
     * Instance form used by the bootstrap and FSInfo reads. Besides the fresh slot array it resets
     * retryCount and the watchdog tick, which the static doSendReadDataPacket leaves alone.
     */
    void sendReadDataPacket() {
        dataSending.set(true);
        readDataTimerTick.set(0);
        // One slot per section, rounded up: 1 sector with 8-sector sections needs 1 slot, 20
        // sectors need 3.
        int sections = (int) Math.ceil(readDataPacket.getSectors() / (double) device.getSectionSize());
        if (receivedPackets != null) {
            synchronized (receivedPackets) {
                receivedPackets = new DataPacket[sections];
            }
        } else {
            receivedPackets = new DataPacket[sections];
        }
        retryCount.set(0);
        sendPacket(readDataPacket);
    }

    /**
     * Resends without a new slot array, so sections already received keep their slots.
     */
    void resendReadDataPacket() {
        DXTdebug.debug_read("DXT: resendReadDataPacket: " + readDataPacket.getTransferID());
        readDataPacket.printPacket(true);
        dataSending.set(true);
        readDataTimerTick.set(0);
        sendPacket(readDataPacket);
    }

    /**
     * Nothing is sent while no device is known. Send failures are printed, not thrown, so callers
     * notice them only through their reply timeouts.
     */
    void sendPacket(DXTPacket packet) {
        if (device == null)
            return;
        try {
            packet.printPacket(false);
            // The length comes from getLength, so only the packet's used bytes go out.
            DatagramPacket udpPacket = new DatagramPacket(packet.getByteArray(), packet.getLength(), device.getIP(),
                UDP_SERVER_PORT);
            sender.send(udpPacket);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }

    /**
     * First IPv4, non-loopback address on an interface whose name contains wlan or eth, in
     * enumeration order; null when there is none or the interfaces cannot be listed.
     */
    public String getMyIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan") || intf.getName().contains("eth")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4) ) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) { }
        return null;
    }

    /**
     * Same search as getMyIpAddress, returning the address object from which the broadcast address
     * is found.
     */
    public InetAddress getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan") || intf.getName().contains("eth")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4) ) {
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) { }
        return null;
    }

    /**
     * First broadcast address among the interface's addresses; entries without one, such as IPv6
     * addresses, are skipped.
     */
    private static InetAddress getBroadcast(InetAddress myIp) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(myIp);
            List<InterfaceAddress> address = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress inetAddress : address) {
                if (inetAddress.getBroadcast() == null)
                    continue;
                return inetAddress.getBroadcast();
            }
        } catch (SocketException e) { }
        return null;
    }

    InetAddress getBroadcastAddress() throws IOException {
        // The setting wsdv.broadcast, where given, names the address that discovery goes to.
        if (System.getProperty("wsdv.broadcast") != null)
            return InetAddress.getByName(System.getProperty("wsdv.broadcast"));
        // Otherwise the broadcast of the WiFi interface's IPv4 address, or null when there is
        // none.
        InetAddress ip = getWifiApIpAddress();
        InetAddress broadcastAddress = null;
        if (ip != null)
            broadcastAddress = getBroadcast(ip);
        return broadcastAddress;
    }

    /**
     * Broadcasts a GetCardInfoPacket to the server port so a device answers without its IP being
     * known; with no broadcast address nothing is sent.
     */
    void getCardInfo() {
        try {
            InetAddress ip = getBroadcastAddress();
            if (ip != null){
                GetCardInfoPacket infoPacket = new GetCardInfoPacket();
                DatagramPacket dataPacket = new DatagramPacket(infoPacket.getByteArray(),
                    infoPacket.getByteArray().length, ip, UDP_SERVER_PORT);
                sender.send(dataPacket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }


    /**
     * Pulls a thumbnail out of the bytes of an image file read so far and decodes it, or returns
     * null so the caller reads more. JFIF files are decoded whole once the buffer reaches their
     * end marker; Exif files are decoded from the JPEG thumbnail that IFD1 points to.
     */
    private Bitmap buildThumbImage(FsDirectoryEntry file, ByteArrayOutputStream bmpThumb, int width, int height) throws IOException {
        byte[] thumbBuffer = bmpThumb.toByteArray();
        Bitmap bitmap = null;
        if (ImageHelper.searchFFD8(thumbBuffer, 2) < 0) {
            DXTdebug.debug_read("DXT: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
        } else {
            int imageBufIdx = thumbBuffer.length;

            // File length in 512-byte sectors, rounded up: 300000 bytes give 586.
            int totalSectors = (int) Math.ceil(file.getFile().getLength()/512.0);
            int thumbnailStart = 0, thumbnailLength = 0;
            int exifAddr = ImageHelper.searchJFIF(thumbBuffer);

            // JFIF: the whole file is the image. Files whose last sector starts beyond 512 KiB get
            // none, which is where doGetThumbnails stops reading.
            if (exifAddr > 0) {
                if ( ((totalSectors-1)*512) > (512*1024)) {//512K
                    DXTdebug.debug_newdataIn("DXT: JFIF 無縮圖");
                    return null;
                }
                thumbnailStart = 0;
                // The end marker is searched for from the start of the last sector, so decoding
                // waits until the buffer reaches it; for 300000 bytes that is offset 299520.
                exifAddr = ((totalSectors-1)*512);
                thumbnailLength = ImageHelper.searchFFD9(thumbBuffer, exifAddr, thumbBuffer.length-2);
                if (thumbnailLength > 0) {
                    // The length runs through the two marker bytes.
                    thumbnailLength = thumbnailLength - thumbnailStart + 2;
                } else {
                    thumbnailLength = 0;
                }
                if (thumbnailLength != 0) {
                    ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                    thumbStream.write(thumbBuffer, thumbnailStart, thumbnailLength);
                    return BitmapFactory.decodeByteArray(thumbStream.toByteArray(), 0, thumbStream.size());
                }
            } else {
                // Exif: the TIFF header is looked for as Intel order (little-endian) first, then
                // as Motorola order (big-endian).
                exifAddr = ImageHelper.searchExif(thumbBuffer, imageBufIdx);
                if (exifAddr > 0) {
                    int cntIFDTemp, firstIFDCnt, zeroIFDCnt,
                    zeroIFDStart, firstIFDStart, zeroIFDLen;

                    int tiffOffset = ImageHelper.searchTIFF(thumbBuffer, imageBufIdx, exifAddr);

                    //~ This is Intel Order
                    if (tiffOffset > 0) {
                        if (tiffOffset + 4 + 1 >= imageBufIdx){
                            return null;
                        }
                        // IFD0 offset from the low two bytes of the 32-bit field at tiffOffset+4,
                        // made absolute: bytes 08 00 with tiffOffset 12 give 20.
                        zeroIFDStart = (thumbBuffer[tiffOffset + 4 + 0] & 0xFF) | ((thumbBuffer[tiffOffset + 4 + 1] & 0xFF) << 8);
                        zeroIFDStart += tiffOffset;
                        if (zeroIFDStart + 1 >= imageBufIdx){
                            return null;
                        }

                        zeroIFDCnt = (thumbBuffer[zeroIFDStart + 0] & 0xFF) | ((thumbBuffer[zeroIFDStart + 1] & 0xFF) << 8);

                        // An IFD is a 2-byte count, then 12-byte entries, then the 4-byte offset
                        // of the next IFD: a count of 10 at 20 puts that offset at 142.
                        zeroIFDLen = zeroIFDCnt*12;
                        
                        zeroIFDLen += (zeroIFDStart+2);
                        if (zeroIFDLen+3 >= imageBufIdx){
                            return null;
                        }

                        //~ First IFD Address
                        firstIFDStart = (thumbBuffer[zeroIFDLen+0] & 0xFF) | ((thumbBuffer[zeroIFDLen+1] & 0xFF) << 8);
                        firstIFDStart |= ((thumbBuffer[zeroIFDLen+2] & 0xFF) << 16) | ((thumbBuffer[zeroIFDLen+3] & 0xFF) << 24);
                        // A zero next-IFD offset means there is no IFD1 and so no thumbnail.
                        if (firstIFDStart == 0){
                            return null;
                        }

                        firstIFDStart += tiffOffset;
                        if (firstIFDStart < 0 || firstIFDStart+1 >= imageBufIdx){
                            return null;
                        }
                        firstIFDCnt = (thumbBuffer[firstIFDStart+0] & 0xFF) | ((thumbBuffer[firstIFDStart+1] & 0xFF) << 8);

                        // All IFD1 entries must lie within the bytes read so far.
                        if (firstIFDStart+2+firstIFDCnt*12 > imageBufIdx){
                            return null;
                        }
                        //~ Find thumbnail start and length
                        cntIFDTemp=0;
                        // Walks IFD1 entries: tag 0x0201 gives the thumbnail offset, made
                        // absolute, and tag 0x0202 its length, which ends the scan; otherwise the
                        // scan stops after firstIFDCnt entries.
                        for (int i=firstIFDStart+2; i+11<imageBufIdx ;i += 12){
                            if (thumbBuffer[i+0] == 0x01 && thumbBuffer[i+1] == 0x02){ //0x0201 - Thumbnail Offset
                                thumbnailStart = (thumbBuffer[i+8] & 0xFF) | ((thumbBuffer[i+9] & 0xFF) << 8) |
                                                ((thumbBuffer[i+10] & 0xFF) << 16) | ((thumbBuffer[i+11] & 0xFF) << 24);
                                thumbnailStart += tiffOffset;
                            }else if (thumbBuffer[i+0] == 0x02 && thumbBuffer[i+1] == 0x02){ //0x0202 - Thumbnail Length
                                thumbnailLength = (thumbBuffer[i+8] & 0xFF) | ((thumbBuffer[i+9] & 0xFF) << 8) |
                                                ((thumbBuffer[i+10] & 0xFF) << 16) | ((thumbBuffer[i+11] & 0xFF) << 24);
                                break;
                            }

                            if (firstIFDCnt == ++cntIFDTemp) break;
                        }
                    }else{
                        tiffOffset = ImageHelper.searchTIFF_M(thumbBuffer, imageBufIdx, exifAddr);

                        // Same walk with big-endian fields: the IFD0 offset comes from bytes 6 and
                        // 7 after the TIFF start, and tags and values are read high byte first.
                        if (tiffOffset > 0) { //Motorola Order
                            if (tiffOffset + 6 + 1 >= imageBufIdx){
                                return null;
                            }
                            zeroIFDStart = (thumbBuffer[tiffOffset + 6 + 1] & 0xFF) | ((thumbBuffer[tiffOffset + 6 + 0] & 0xFF) << 8);
                            zeroIFDStart += tiffOffset;
                            if (zeroIFDStart + 1 >= imageBufIdx){
                                return null;
                            }

                            zeroIFDCnt = (thumbBuffer[zeroIFDStart + 1] & 0xFF) | ((thumbBuffer[zeroIFDStart + 0] & 0xFF) << 8);

                            zeroIFDLen = zeroIFDCnt*12;

                            zeroIFDLen += (zeroIFDStart+2);
                            if (zeroIFDLen+3 >= imageBufIdx){
                                return null;
                            }

                            //~ First IFD Address
                            firstIFDStart = (thumbBuffer[zeroIFDLen+3] & 0xFF) | ((thumbBuffer[zeroIFDLen+2] & 0xFF) << 8);
                            firstIFDStart |= ((thumbBuffer[zeroIFDLen+1] & 0xFF) << 16) | ((thumbBuffer[zeroIFDLen+0] & 0xFF) << 24);
                            if (firstIFDStart == 0){
                                return null;
                            }

                            firstIFDStart += tiffOffset;
                            if (firstIFDStart < 0 || firstIFDStart+1 >= imageBufIdx){
                                return null;
                            }
                            firstIFDCnt = (thumbBuffer[firstIFDStart+1] & 0xFF) | ((thumbBuffer[firstIFDStart+0] & 0xFF) << 8);

                            if (firstIFDStart+2+firstIFDCnt*12 > imageBufIdx){
                                return null;
                            }

                            //~ Find thumbnail start and length
                            cntIFDTemp=0;
                            for (int i=firstIFDStart+2; i+11<imageBufIdx ;i += 12){
                                if (thumbBuffer[i+1] == 0x01 && thumbBuffer[i+0] == 0x02){ //0x0201 - Thumbnail Offset
                                    thumbnailStart = (thumbBuffer[i+11] & 0xFF) | ((thumbBuffer[i+10] & 0xFF) << 8) |
                                                    ((thumbBuffer[i+9] & 0xFF) << 16) | ((thumbBuffer[i+8] & 0xFF) << 24);
                                    thumbnailStart += tiffOffset;
                                }else if (thumbBuffer[i+1] == 0x02 && thumbBuffer[i+0] == 0x02){ //0x0202 - Thumbnail Length
                                    thumbnailLength = (thumbBuffer[i+11] & 0xFF) | ((thumbBuffer[i+10] & 0xFF) << 8) |
                                                    ((thumbBuffer[i+9] & 0xFF) << 16) | ((thumbBuffer[i+8] & 0xFF) << 24);

                                    break;
                                }

                                if (firstIFDCnt == ++cntIFDTemp) break;
                            }// for
                        }
                    }
                }
            }

            ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
            // Checks start against buffer length minus thumbnail length instead of adding, so
            // large values cannot wrap: a 4000-byte buffer with start 3000 and length 1200 fails
            // since 3000 > 2800.
            if (thumbnailStart < 0 || thumbnailLength < 0 || thumbnailStart > thumbBuffer.length - thumbnailLength)
                return null;
            thumbStream.write(thumbBuffer, thumbnailStart, thumbnailLength);
            bitmap = BitmapFactory.decodeByteArray(thumbStream.toByteArray(), 0, thumbStream.size());
        }
        return bitmap;
    }

    /**
     * Compares the text after the last dot with the supported list ignoring case; a name without a
     * dot is compared whole.
     */
    public static boolean isSupportedImageType( String filename){
        int pos = filename.lastIndexOf('.');
        String extension = filename.substring(pos + 1);

        for (int i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
            if (extension.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the timer thread when the card has reported new data and no job holds
     * getDataSending: drops the read cache, rebuilds the FAT32 tree (an exFAT file system is
     * reused), reads the root and tells listeners onSDDataUpdated.
     */
    public void doUpdateFileSystem() {
        if (getDataSending.get()|| newDataInSDCard.get() == false)
            return;
        synchronized (newDataInSDCard) {
            getDataSending.set(true);
            try {
                dataMap.clear();
                if (device.isExFat == false) {
                    device.resetFileSystem();
                }

                device.fs.getRoot();
                for (DxtWiFiEventListener listener:eventListeners){
                    listener.onSDDataUpdated();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both flags are cleared even after a failure, so a failed reload waits for the card's
            // next new-data notice.
            getDataSending.set(false);
            newDataInSDCard.set(false);
        }
    }

    @Override
    public void receivePasswordTypePacket(PasswordTypePacket packet) {
        int result = packet.getPasswordType();
        for (DxtWiFiEventListener listener:eventListeners){
            listener.onAutehenticateResult(result);
        }
    }

    @Override
    public void receiveWiFiOPModeChangedPacket(WiFiOPModeChangedPacket packet) {
        for (DxtWiFiEventListener listener:eventListeners){
            listener.onWiFiOPModeChanged();
        }
    }

    /**
     * Reads the root on a worker thread and polls exFatRootDone every 100 ms for up to 999 polls,
     * about 100 s, then reads the root again on the caller's thread and returns it; null without a
     * device or file system.
     */
    public FsDirectory getRoot() throws IOException {
        FsDirectory directory = null;
        if (device == null)
            return directory;
        if (device.fs != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        DXTdebug.debug_trace("DXT: getRoot");
                        FsDirectory root = device.fs.getRoot();
                        DXTdebug.debug_trace("DXT: getRoot end");
                        Iterator<FsDirectoryEntry> entryIterator = root.iterator();
                        DXTdebug.debug_trace("entryIterator: " + entryIterator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // exFatRootDone is only ever set to true, so once one worker has finished,
                        // later calls skip the polling.
                        exFatRootDone = true;
                    }
                }
            };
            thread.start();
            int wait = 1000; //100 seconds
            while (exFatRootDone == false && --wait > 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            directory = device.fs.getRoot();
        }else if (device.fs != null) {
            directory = device.fs.getRoot();
        }
        return directory;
    }

    /**
     * Both return null when no device or file system is known; otherwise they delegate to the
     * directory.
     */
    public FsDirectoryEntry addDirectory(FsDirectory directory, String subdir) throws IOException {
        return device != null && device.fs != null?directory.addDirectory(subdir):null;
    }

    public FsDirectoryEntry addFile(FsDirectory directory, String filename) throws IOException {
        return device != null && device.fs != null?directory.addFile(filename):null;
    }

    /**
     * Starts the write on a new thread and returns true at once, even without a file system; false
     * only without a device. Completion goes to onFileWriteDone, an IOException whose message
     * starts with FAT Full to onFileWriteError(1, Disk Full), and other failures are printed.
     */
    public boolean WriteDataToFile(final FsFile file, final long offset, final ByteBuffer data) throws IOException {
        if (device == null)
            return false;
        
        if (device.fs != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        file.write(offset, data, false);
                        for(DxtWiFiEventListener listener:eventListeners){
                            try{
                                listener.onFileWriteDone(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (e.getMessage() != null && e.getMessage().startsWith("FAT Full")) {
                            for(DxtWiFiEventListener listener:eventListeners){
                                try{
                                    listener.onFileWriteError(1, "Disk Full");
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
        return true;
    }

    /**
     * Asks the card to allow writes before writeData: fails on exFAT or without a file system,
     * returns true at once when already allowed, and otherwise sends WriteDataStartPacket and
     * waits up to 10 s for the ack.
     */
    public static boolean writeSDStart() {
        DxtWiFiDevice device = wifiSDManager.device;
        if (device == null || device.fs == null || device.isExFat) {
            return false;
        }

        if (readyToStartWriting) {
            return true;
        }

        // Taken before sending so receiveWriteDataStartAckPacket, which must hold the lock to
        // signal, cannot signal before the await.
        lock.lock();
        readyToStartWriting = false;
        WriteDataStartPacket writeStartPacket = new WriteDataStartPacket();
        DatagramPacket dataPacket = new DatagramPacket(writeStartPacket.getByteArray(), writeStartPacket.getLength(),
            device.getIP(), UDP_SERVER_PORT);
        try {
            wifiSDManager.sender.send(dataPacket);
        } catch (IOException e) {
            e.printStackTrace();
            lock.unlock();
            return false;
        }

        try {
            writeStartCondition.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        lock.unlock();
        // A timed-out wait leaves the flag false, and false is returned.
        return readyToStartWriting;
    }

    /**
     * Stored for the next writeSDStop packet.
     */
    public void setWriteFileStartTime(long wrTime) {
        wrFileStartTime = wrTime;
    }


    // signals a thread waiting on the pre-write status condition
    public void getPreWriteStatusDone() {
        lock.lock();
        try {
            chkPreWriteStatusCondition.signal();
        } finally {
            lock.unlock();
        }
    }

    // get the directory of the first waiting entry
    private void doGetDirectories() {
        // Starts at most one job: with getDataSending clear and an entry queued, it claims the
        // flag and reads the head's directory on a new thread.
        if (getDataSending.get() == false) {
            synchronized (waitingEntries) {
                if (waitingEntries.size() > 0) {
                    getDataSending.set(true);
                    // Clears a stale abort so it cannot cut this read short.
                    fileLoadingAborted.set(false);
                    Thread sendingTask = new Thread() {
                        public void run() {
                            try {
                                FsDirectoryEntry entry = waitingEntries.get(0);
                                DXTdebug.debug_GetDir("entry:" + entry);
                                FsDirectory directory = entry.getDirectory();
                                DXTdebug.debug_GetDir("directory:" + directory);

                                for (DxtWiFiEventListener listener : eventListeners) {
                                    listener.onDirectoryReady(entry);
                                }
                                // The head is removed after listeners return and also after a
                                // failure, so a failing entry is not retried.
                                waitingEntries.remove(0);
                                getDataSending.set(false);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                if (waitingEntries.size() > 0) {
                                    waitingEntries.remove(0);
                                }
                                getDataSending.set(false);
                                DXTdebug.debug_exception("DXT: doGetDirectories,getDataSending.set(false), exception");
                            }
                        }
                    };

                    sendingTask.start();
                }
            }
        }
    }


    /**
     * Reads the head image from its start in growing chunks, trying buildThumbImage after each,
     * until a thumbnail is built, the file ends, 0x80000 bytes (512 KiB) are read or loading is
     * aborted. RAW names are dropped from the queue without a callback.
     */
    private void doGetThumbnails() {
        if (getDataSending.get() == false) {
            synchronized (waitingThumbnails) {
                if (waitingThumbnails.size() > 0) {
                    getDataSending.set(true);
                    DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(true)");
                    Thread sendingTask = new Thread() {
                        public void run() {
                            try {
                                FsDirectoryEntry imageFile = waitingThumbnails.get(0);
                                if (ReadRAW.isSupportedRAWType(imageFile.getName()) == false) {
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    int sectors = 0;

                                    boolean b_first_time = true;
                                    int remains = (int) Math.ceil((float) imageFile.getFile().getLength() / 512.0);
                                    int offset = 0;
                                    Bitmap bmp = null;
                                    while (remains > 0 && offset < 0x80000) {
                                        if (b_first_time) {
                                            b_first_time = false;
                                            // First chunk 24 sectors when a FAT file system is
                                            // parsed, later chunks two clusters, or 64 sectors
                                            // without one; with 64-sector clusters reads start at
                                            // 0, 12288 and 77824.
                                            sectors = Math.min(remains, device.fileSystem != null ? 24 : 64);
                                        } else {
                                            sectors = Math.min(remains, device.fileSystem != null ? device.fileSystem.sectorsPerCluster * 2 : 64);
                                        }
                                        ByteBuffer buffer = ByteBuffer.allocate(sectors * 512);
                                        imageFile.getFile().read(offset, buffer);
                                        buffer.rewind();
                                        // out keeps every chunk, so each attempt sees the file
                                        // from its first byte.
                                        out.write(buffer.array());
                                        try {
                                            bmp = buildThumbImage(imageFile, out, 80, 80);
                                        } catch (Exception ie) {
                                        }
                                        if (bmp != null) {
                                            break;
                                        }

                                        remains = remains - sectors;
                                        offset = offset + (sectors * 512);

                                        // An abort ends the loop and consumes the flag.
                                        if (fileLoadingAborted.get()) {
                                            fileLoadingAborted.set(false);
                                            break;
                                        }
                                    }
                                    if (bmp != null) {
                                        DXTdebug.debug_read("DXT: doGetThumbnails:" + imageFile);
                                        for (DxtWiFiFileEventListener listener : fileEventListeners) {
                                            listener.onThumbnailImageLoaded(imageFile, bmp);
                                        }
                                    }
                                }

                                // The head is dropped whether or not a thumbnail was found.
                                waitingThumbnails.remove(0);
                                getDataSending.set(false);
                                DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false)");
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (waitingThumbnails.size() > 0) {
                                    waitingThumbnails.remove(0);
                                }
                                getDataSending.set(false);
                                DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false),Exception");
                            }

                            // Wakes writeFileTo if it is waiting for the busy flag to clear.
                            synchronized (getDataSending) {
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
     * Queues the whole file for doLoadFiles.
     */
    public void loadFile(FsDirectoryEntry file) throws IOException {
        loadFile(file, 0);
    }

    /**
     * Streams a file into out on the caller's thread, or for RAW names only its embedded JPEG. A
     * running job is first asked to abort and given 3 s to release the busy flag, else the call
     * fails. Listeners get onFileLoaded at the end; any failure resets the loading state and
     * throws data error.
     */
    public void writeFileTo(OutputStream out, FsDirectoryEntry file,final long startPosition, long length) throws IOException {

        if (getDataSending.get() == true) {
            fileLoadingAborted.set(true);
            synchronized (getDataSending) {
                try {
                    // Notified by the thumbnail and AVI jobs when they finish.
                    getDataSending.wait(3000);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
            if (getDataSending.get() == true) {
                throw new IOException("busy, getDataSending = true");
            }
        }

        // Cleared after the wait so the abort meant for the previous job cannot stop this one.
        fileLoadingAborted.set(false);
        getDataSending.set(true);
        loadingFile = file;
        fileOutputIndex = 0;
        gettingImage.set(true);
        final FsFile fsFile = file.getFile();

        try {
            DXTdebug.debug_read("DXT: writeFileTo:" + file.getName());
            if (ReadRAW.isSupportedRAWType(file.getName()))
            {
                DXTdebug.debug_raw("Brian: RAW");
                // RAW: the first 0x40000 bytes (256 KiB) from startPosition go to ReadRAW, which
                // may ask for a second 256 KiB block at its ReadPosition before locating the JPEG.
                ByteBuffer RAW_Buffer = ByteBuffer.allocate(0x040000);
                fsFile.read(startPosition, RAW_Buffer);
                ReadRAW raw = new ReadRAW(RAW_Buffer, fsFile);

                if (raw.NeedReadData())
                {

                    long CiffReadPos = raw.ReadPosition;
                    ByteBuffer Ciff_Buffer = ByteBuffer.allocate(0x040000);
                    fsFile.read(startPosition + CiffReadPos, Ciff_Buffer);
                    raw.set_ciff_buffer(CiffReadPos, Ciff_Buffer);
                }

                // Without a JPEG found nothing is written, yet listeners are still told the file
                // loaded.
                if (raw.IsFindJPG())
                {
                    DXTdebug.debug_raw("Brian: Offset:" + raw.Offset + " Size:" + raw.Size);
                    fsFile.readTo(out,raw.Offset + startPosition,raw.Size);
                }
            }
            else
            {
                fsFile.readTo(out, startPosition, length);
            }

        } catch (Exception e) {
            e.printStackTrace();
            getDataSending.set(false);
            loadingFile = null;
            fileOutputIndex = 0;
            gettingImage.set(false);
            DXTdebug.debug_exception("DXT: writeFileTo abort!");
            throw new IOException("data error");
        }

        for (DxtWiFiFileEventListener listener : fileEventListeners) {
            listener.onFileLoaded(loadingFile, null, null);
        }
        getDataSending.set(false);
        loadingFile = null;
        fileOutputIndex = 0;
        gettingImage.set(false);
    }



    /**
     * Only queues the request; doLoadFiles starts it on a timer run. fileSystem stays null on
     * exFAT cards, so those are refused here.
     */
    public void loadFile(FsDirectoryEntry file, long startPosition) throws IOException {
        if (device == null) {
            throw new IOException("Device not found");
        }
        if (device.fileSystem == null) {
            throw new IOException("Device not found");
        }

        HashMap<String, Object> hashFile = new HashMap<String, Object>();

        hashFile.put("file", file);
        hashFile.put("width", -1);
        hashFile.put("height", -1);
        hashFile.put("startPosition", startPosition);
        synchronized (waitingFiles) {
            waitingFiles.add(hashFile);
        }
    }


    /**
     * Stops the timer, closes the device and every receiver and drops the singleton, so the next
     * defaultWiFiSDManager call builds a new manager.
     */
    public void closeDevice() {
        // Stopping the timer first keeps it from recreating the receiver or starting jobs while
        // the rest closes.
        timer.cancel();
        timer.purge();
        if (device != null) {
            try {
                device.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            receiver.close();

            for(UDPReceiver r:receivers) {
                r.close();
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
        wifiSDManager = null;
    }



    /**
     * On a new thread, waits without limit for the file system, then reports the image
     * lookForNewImage finds to listeners as onFileLoading with progress 0.
     */
    public void loadNewShotImage(final int width, final int height) {
        DXTdebug.debug_read("DXT: loadNewShotImage");
        if (device == null) {
            return;
        }
        Thread newDataTask = new Thread() {
            public void run() {
                while (device.fs == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (device.fs == null) {
                    return;
                }
                // Scans lock device.fs, so they run one at a time.
                synchronized (device.fs) {
                    try {
                        FsDirectoryEntry newImage = lookForNewImage(device.fs.getRoot());
                        if (newImage != null) {
                            DXTdebug.debug_read("DXT: newImage found,onFileLoading");
                            for (DxtWiFiFileEventListener listener : fileEventListeners) {
                                listener.onFileLoading(newImage, 0, 0.0F);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        newDataTask.start();
    }

    /**
     * Snapshots every image now on the card into oldImages, so a later lookForNewImage reports
     * only images added after it. It waits up to 29 sleeps of 100 ms for the busy flag and skips
     * the snapshot if the flag is still set.
     */
    public void invokeShootAndViewFeature() {
        final Thread searchThread = new Thread() {
            public void run() {
                int waitingFor = 30;
                while (getDataSending.get() == true) {
                    if (--waitingFor > 0) {
                        try {
                            Thread.sleep(100);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                if (getDataSending.get() == false) {
                    getDataSending.set(true);

                    oldImages.clear();
                    try {
                        searchAllImages(device.fs.getRoot());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    getDataSending.set(false);
                }
            }
        };

        searchThread.start();
    }

    /**
     * Adds name plus length for each supported image in the tree, skipping . and ..: IMG_0001.JPG
     * of 204800 bytes is keyed IMG_0001.JPG204800, so a rewritten file with a new size counts as
     * new.
     */
    private void searchAllImages(FsDirectory directory) {
        for (FsDirectoryEntry entry : directory) {
            String filename = entry.getName();
            if (entry.isDirectory()) {
                if (".".equals(filename) || "..".equals(filename)) {
                    continue;
                }
                DXTdebug.debug_read("DXT: searching directory:" + entry.getName());
                try {
                    searchAllImages(entry.getDirectory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (entry.isFile() && isSupportedImageType(entry.getName())){
                try {
                    FsFile file = entry.getFile();
                    filename = filename + file.getLength();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                oldImages.add(filename);
            }
        }
    }

    /**
     * Drops the cached block so the next read goes to the card.
     */
    public void clearBuffer(){
        dataMap.clear();
    }

    /**
     * Rebuilds the tree on a new thread, queries free space and then calls onDeviceReady(1), also
     * when the free-space query failed.
     */
    public void getFreeSpace() {
        clearBuffer();
        Thread getDataThread = new Thread() {
            public void run() {
                try {
                    if (device.isExFat == false) {
                        device.resetFileSystem();
                    }
                    device.fs.getRoot();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (device.fs == null) {
                    return;
                }
                synchronized (device.fs) {
                    try {
                        device.fs.getFreeSpace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    for (DxtWiFiEventListener listener : eventListeners) {
                        DXTdebug.debug_brian("Set device Ready listener");
                        listener.onDeviceReady(1);
                    }
                }
            }
        };

        getDataThread.start();
    }

    /**
     * Rebuilds the tree and reports the folder Load_DCIM_File finds through onScanNewFile, or
     * onScanDone when it finds none.
     */
    public void getNewDirectory() {
        clearBuffer();
        Thread waitgetFs = new Thread() {
            public void run() {
                try {
                    if (device.isExFat == false) {
                        device.resetFileSystem();
                    }
                    device.fs.getRoot();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (device.fs == null) {
                    return;
                }
                synchronized (device.fs) {
                    try {
                        FsDirectory newDir = Load_DCIM_File(device.fs.getRoot());
                        if (newDir != null) {
                            for (DxtWiFiFileEventListener listener : fileEventListeners) {
                                listener.onScanNewFile(newDir);
                            }
                        } else {
                            for (DxtWiFiFileEventListener listener : fileEventListeners) {
                                listener.onScanDone();
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };

        waitgetFs.start();

    }

    // returns a directory below DCIM holding files, or this directory if it holds files itself;
    // below the root every folder is searched, at the root only DCIM
    private FsDirectory Load_DCIM_File(FsDirectory directory) {
        FsDirectory filesDir = null;
        for (FsDirectoryEntry entry : directory) {
            String filename = entry.getName();
            if (entry.isDirectory()) {
                if (".".equals(filename) || "..".equals(filename)) {
                    continue;
                }
                try {
                    // The root is recognised by identity with device.fs.getRoot(). A folder with
                    // files found deeper is returned at once, so DCIM/100MEDIA holding files wins
                    // over files lying in DCIM itself.
                    if ("DCIM".equals(filename) || directory != device.fs.getRoot()) {
                        DXTdebug.debug_newdataIn("is DCIM Folder!!");
                        FsDirectory dcimDir = Load_DCIM_File(entry.getDirectory());
                        if (dcimDir != null) {
                            return dcimDir;
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if (entry.isFile())
            {
                filesDir = directory;
            }
        } return filesDir;
    }


    /**
     * On a new thread, waits for the file system, then reports the folder holding the first file
     * missing from oldDcimFolder; listeners hear nothing when there is none.
     */
    public void setCompareDirectory(final FsDirectory oldDcimFolder) {
        clearBuffer();
        Thread waitgetFs = new Thread() {
            public void run()
            {
                while (device.fs == null)
                {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (device.fs == null) {
                    return;
                }

                synchronized (device.fs) {
                    try {

                        FsDirectory newDir = LoadNewFile(device.fs.getRoot(), oldDcimFolder);
                        if (newDir != null) {
                            for (DxtWiFiFileEventListener listener : fileEventListeners) {
                                listener.onScanNewFile(newDir);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        waitgetFs.start();

    }


    /**
     * Reports the first folder holding a file created at or after firstWrDateTimeFromAppStart;
     * listeners get onScanNewFile even when the result is null.
     */
    public void loadNewReceiveFile()
    {
        if (device == null) {
            return;
        }
        Thread newfileTask = new Thread() {
            public void run() {
                while (device.fs == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (device.fs == null) {
                    return;
                }
                synchronized (device.fs) {
                    try {
                        FsDirectory newDir = LoadNewFile(device.fs.getRoot());
                        for (DxtWiFiFileEventListener listener : fileEventListeners) {
                            listener.onScanNewFile(newDir);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        newfileTask.start();
    }


    /**
     * Treats two folders as the same when their first entries share start cluster and name,
     * ignoring case; the differing defaults make two empty folders compare unequal.
     */
    public boolean compareDirectory(FsDirectory Dir1,FsDirectory Dir2)
    {
        long startCluster1 = 0, startCluster2 = 1;
        String FileName1 = "",FileName2 = "1";
        DXTdebug.debug_newdataIn("running");
        for (FsDirectoryEntry entry : Dir1)
        {
            DXTdebug.debug_newdataIn("entry1.getStartCluster():"+entry.getStartCluster());
            DXTdebug.debug_newdataIn("entry1.getName():"+entry.getName());
            startCluster1 = entry.getStartCluster();
            FileName1 = entry.getName();
            break;
        }



        for (FsDirectoryEntry entry : Dir2)
        {
            DXTdebug.debug_newdataIn("entry2.getStartCluster():"+entry.getStartCluster());
            DXTdebug.debug_newdataIn("entry2.getName():"+entry.getName());
            startCluster2 = entry.getStartCluster();
            FileName2 = entry.getName();
            break;
        }
        DXTdebug.debug_newdataIn("entry1.getStartCluster():"+startCluster1);
        DXTdebug.debug_newdataIn("entry2.getStartCluster():"+startCluster2);
        DXTdebug.debug_newdataIn("entry1.getName():"+FileName1);
        DXTdebug.debug_newdataIn("entry2.getName():"+FileName2);
        return ((startCluster1 == startCluster2) && (FileName1.equalsIgnoreCase(FileName2)));
    }

    
    /**
     * Keeps pollingCnt on its Looper's thread: message 0 counts a missed poll, 1 resets the count.
     * The no-argument Handler constructor binds to the creating thread's Looper, so
     * enablePollingWSD(true) must run on a thread that has one.
     */
    static class wsdPollingHandler extends Handler 
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case 0:
				wifiSDManager.pollingCnt++;
				DXTdebug.debug_autoConnect("No Receive, Cnt: "+wifiSDManager.pollingCnt);
				break;
				case 1:
				DXTdebug.debug_autoConnect("Receive, Cnt: "+wifiSDManager.pollingCnt);
				wifiSDManager.pollingCnt = 0;
				break;
				default:
				break;
			}
		}
	};
    
	/**
	 * Descends into DCIM at the root and into every folder below it. Returns the directory holding
	 * the first file whose name is absent from oldDcimFolder. Names are compared against that one
	 * folder only.
	 * Entries that throw are skipped.
	 */
	private FsDirectory LoadNewFile(FsDirectory directory, FsDirectory oldDcimFolder)
	{
		FsDirectory newFileDir = null;
		for (FsDirectoryEntry entry : directory)
		{
			String filename = entry.getName();
			if(entry.isDirectory())
			{
				if (!".".equals(filename) && !"..".equals(filename))
				{
					try
					{
						// At the root only DCIM is entered, the root being recognised by identity
						// with device.fs.getRoot(); below it every folder is entered.
						if("DCIM".equals(filename) || directory != device.fs.getRoot())
						{
							DXTdebug.debug_newdataIn("is DCIM Folder!!");
							newFileDir = LoadNewFile(entry.getDirectory(), oldDcimFolder);
							if(newFileDir!= null)
							{
								break;  	
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else //File
			{
				if(entry.isFile())
				{
					boolean findFile = false;	
					try
					{
						// Names are matched exactly, case included, against the direct entries of
						// oldDcimFolder: a new IMG_0100.JPG in 100MEDIA makes 100MEDIA the result.
						for(FsDirectoryEntry oldDcinDirectoryEntry : oldDcimFolder)
						{
							DXTdebug.debug_newdataIn("old Folder Filename:"+oldDcinDirectoryEntry.getName());
							if(oldDcinDirectoryEntry.getName().equals(entry.getName()))
							{
								DXTdebug.debug_newdataIn("Find in old Folder!!");
								findFile = true;	
								break;
							}
						}
						
						if(findFile == false)
						{
							DXTdebug.debug_newdataIn("Can not Find in old Folder!!");
							newFileDir = directory;
							break;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return newFileDir;
	}


	/**
	 * Depth-first over the whole tree, unlike the DCIM-only variant; returns the first folder
	 * holding a file created at or after firstWrDateTimeFromAppStart. Folders or files that throw
	 * are skipped.
	 */
	private FsDirectory LoadNewFile(FsDirectory directory)
	{
		FsDirectory newFileDir = null;
		DXTdebug.debug_newdataIn("Running..., CurrentDir:"+directory);
		DXTdebug.debug_newdataIn("Running, firstWrDateTimeFromAppStart: "+firstWrDateTimeFromAppStart);
		
		for (final FsDirectoryEntry entry : directory)
		{
			String filename = entry.getName();
			DXTdebug.debug_newdataIn("DXT: entry filename:"+ filename);
			DXTdebug.debug_newdataIn("DXT: entry:"+ entry);
			DXTdebug.debug_newdataIn("DXT: entry.getClass:"+ entry.getClass());
			if(entry.isDirectory())
			{
				if(!".".equals(filename) && !"..".equals(filename))
				{
					try 
					{
						newFileDir = LoadNewFile(entry.getDirectory());
						if(newFileDir!= null)
						{
							break;
						}
					}
					catch(Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			else //File
			{
				if(entry.isFile())
				{
					try 
					{
						FsFile file = entry.getFile();
						long time = file.getCreated();
						DXTdebug.debug_newdataIn("filename:"+ entry.getName());
						DXTdebug.debug_newdataIn("time:"+ time);
						DXTdebug.debug_newdataIn("time1:"+ entry.getCreated());
						if(time >= firstWrDateTimeFromAppStart)
						{
							DXTdebug.debug_newdataIn("find new File");
							newFileDir = directory;
							break;
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}

		return newFileDir;
	}
	private FsDirectoryEntry lookForNewImage(FsDirectory directory)
	{
		DXTdebug.debug_read("DXT: lookForNewImage:");
		FsDirectoryEntry image = null;
		for(FsDirectoryEntry entry : directory)
		{
			String filename = entry.getName();
			DXTdebug.debug_read("DXT: entry filename:"+ filename);
			if(entry.isDirectory())
			{
				if(".".equals(filename) || "..".equals(filename))
				{	
					continue;
				}
				
				try 
				{
					// A subfolder that yields an image ends the search at once, so later entries
					// of this folder are neither checked nor remembered.
					FsDirectoryEntry subImage = lookForNewImage(entry.getDirectory());
					if(subImage != null)
					{
						return subImage;
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else //File
			{
				if(entry.isFile())
				{
					if(isSupportedImageType(entry.getName()))
					{
						try 
						{
							FsFile file = entry.getFile();
							// The key is name plus length, as in searchAllImages; if the length
							// lookup throws, the bare name is the key.
							filename += file.getLength();
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						// every new image is remembered; the last one found is returned
						if(!oldImages.contains(filename))
						{
							DXTdebug.debug_read("DXT: new image found!");
							oldImages.add(filename);
							image = entry;
						}
					}
				}
			}
		}
		
		if(image == null)
		{
			DXTdebug.debug_read("DXT: no new image found!");
		}
		
		return image;
	}
	
	/**
	 * Queues the image for doLoadFiles without a startPosition, so loading starts at byte 0.
	 */
	public void loadImage(FsDirectoryEntry file)
	{
		loadImage(file, -1, -1);
	}

	public void loadImage(FsDirectoryEntry file, int width, int height)
	{
        if (device == null || device.fileSystem == null)
        {
            return;
        }
        
        // A size of 0 is stored as -1.
        if(width == 0)
        	width = -1;
        
        if(height == 0)
        	height = -1;
        
        HashMap<String, Object> imageFile = new HashMap<String, Object>();
        imageFile.put("file", file);
        imageFile.put("width", width);
        imageFile.put("height", height);
        
        synchronized (waitingFiles) 
        {
            waitingFiles.add(imageFile);    
        }
    }
    
    
    
    /**
     * Sets wifiInfoQuerying before sending so the reply is passed to listeners; the send runs on a
     * new thread, keeping network work off the caller's thread.
     */
    public void queryWifiInfo()
    {
		this.wifiInfoQuerying = true;
		
    	Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				QueryWiFiInfoPacket packet = new QueryWiFiInfoPacket();
				sendPacket(packet);
			}
		};
		
		thread.start();
    }
    
    /**
     * Sends the new settings and sets wifiInfoQuerying, so a WiFi-info reply that follows reaches
     * listeners.
     */
    public void updateWiFiInfo(final WiFiInfo wifiInfo)
    {
	   	Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				wifiInfoQuerying = true;
				
				SetWiFiInfoPacket packet = new SetWiFiInfoPacket();
				packet.setWiFiInfo(wifiInfo);
				sendPacket(packet);
				DXTdebug.debug_autoConnect("Send");
			}
		};
		
		thread.start();
    }
    
    
    /**
     * Asks the card to change WiFi mode on a new thread; the change is reported through
     * receiveWiFiOPModeChangedPacket.
     */
    public void swapWiFiOPMode(final boolean connectToMyAP,final int connectToMyApIdx)
    {
    	Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				SwapWiFiOPModePacket packet = new SwapWiFiOPModePacket(connectToMyAP,connectToMyApIdx);
				sendPacket(packet);
			}
		};
		
		thread.start();
    }
    
	
	/**
	 * Sets the abort flag only while a job runs. Dropping outputStream stops readData from copying
	 * into it. Returns true in every case.
	 */
	public boolean cancelFileLoading(FsDirectoryEntry file)
	{
		if(getDataSending.get())
		{
			fileLoadingAborted.set(true);
		}
		outputStream = null;
		return true;
	}
    
    /**
     * Starts a keep-alive unless one is pending; the flag is set right after the thread starts and
     * cleared by it after its 500 ms sleep, which limits the rate.
     */
    private void doSendAppKeepAlive()
    {
    	if(!doingSendAppKeepAlive.get())
    	{
    		Thread appKeepAliveThread = new Thread()
    		{
    			public void run()
    			{
    				sendAppKeepAlive();
    				try 
    				{
						Thread.sleep(APP_KEEP_ALIVE_TIMER);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
    				
    				doingSendAppKeepAlive.set(false);
    			}
    		};
    		
    		appKeepAliveThread.start();
    		doingSendAppKeepAlive.set(true);
    	}
    }
    
    /**
     * Liveness poll for recorder modes: with polling on and no job running, one thread broadcasts
     * a card-info request and waits 2 s for any packet. Misses are counted through the handler,
     * and from 5 misses on listeners get onNoReceivePacket at each miss; after a reply the thread
     * waits up to 2 s more before another poll may start.
     */
    private void doSendGetCardInfo()
    {
		if(!getDataSending.get() && enableSendGetCardInfo.get() && !doingSendGetCardInfo.get())
		{
			Thread monitorWSD = new Thread("monitorWSD")
			{
				public void run()
				{
					boolean receiveTimeout = false;
					// The lock is taken before the broadcast, so receiveAnyPacket cannot signal
					// before the await, and the flag is cleared under it for the same reason.
					lock.lock();
					receiveAnyPacket = false;
					doingSendGetCardInfo.set(true);
					getCardInfo();
					try 
					{
						anyPacketReceiveCondition.await(2, TimeUnit.SECONDS);
						// Polling may be disabled meanwhile, which drops the handler.
						Handler handler = pollingHandler;
						if(!receiveAnyPacket)
						{
							receiveTimeout = true;
							if(pollingCnt >= 5)
							{
								DXTdebug.debug_autoConnect("Receive Timeout over 5 Times");
								for (DxtWiFiEventListener listener : eventListeners) 
								{
									DXTdebug.debug_autoConnect("Run Over Timeout");
									listener.onNoReceivePacket();
								}
							}
							else if(handler != null)
							{
								Message msg1 = handler.obtainMessage(0);
								handler.sendMessage(msg1);
							}
						}
						else if(handler != null)
						{
							Message msg1 = handler.obtainMessage(1);
							handler.sendMessage(msg1);
						}
						
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					lock.unlock();
					if(!receiveTimeout)
					{
						lock.lock();
						try 
						{
							anyPacketReceiveCondition.await(2, TimeUnit.SECONDS);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						lock.unlock();
					}
					doingSendGetCardInfo.set(false);
				}
			};
			
			monitorWSD.start();
		}
    }
	
	/**
	 * Works on the singleton's fields. Enabling creates the polling handler on this thread and
	 * listens for any packet; disabling marks a poll as running, so none starts, and drops the
	 * handler.
	 */
	public void enablePollingWSD(boolean enable)
	{
		wifiSDManager.enableSendGetCardInfo.set(enable);
		if(enable)
		{    
    		wifiSDManager.doingSendGetCardInfo.set(false);
			wifiSDManager.pollingHandler = new wsdPollingHandler();
			wifiSDManager.receiver.addAnyPacketListener(wifiSDManager);
		}
		else
		{
			wifiSDManager.doingSendGetCardInfo.set(true);
			wifiSDManager.pollingHandler = null;
			wifiSDManager.receiver.removeAnyPacketListener(wifiSDManager);
		}
	}
	
    
    /**
     * Copies the head of waitingFiles into folder on external storage as underscore plus name, in
     * 1 MiB reads from startPosition: 2.5 MiB from 0 takes reads of 1, 1 and 0.5 MiB. Refused
     * without a FAT file system or while a job runs.
     */
    private void doLoadFiles()
    {     
    	if(device == null || device.fileSystem == null || getDataSending.get())
		{
			return;
		}
		
		synchronized (waitingFiles) 
		{
			if(waitingFiles.size() > 0)
			{
				getDataSending.set(true);
		        DXTdebug.debug_trace("DXT: doLoadFiles,getDataSending.set(true)");		        
				// Start connection.
				Thread sendingTask = new Thread()
				{ 
					public void run()
					{
						try
						{
							HashMap<String, Object> fileInfo;
							// Only the lookup holds the queue lock; the entry is removed when the
							// copy has ended.
							synchronized (waitingFiles) {fileInfo = waitingFiles.get(0);}
							loadingFile	= (FsDirectoryEntry)fileInfo.get("file");
							long startPosition = 0;
							
							Long paramPosition = (Long)fileInfo.get("startPosition");
							if (paramPosition != null)
							{
								try	{
									startPosition = (long)paramPosition;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							DXTdebug.debug_trace("DXT: doLoadFsFile:"+loadingFile+",start="+startPosition);
							
							
							gettingImage.set(true);
							fileLoadingAborted.set(false);
							dataMap.clear();
							
							try
							{  	
								// Folder under external storage, created with any missing parents.
								String path = Environment.getExternalStorageDirectory().toString()+"/"+folder;
								File dir = new File(path);
						        if (!dir.exists()) 
						        {
						            dir.mkdirs();
						        }

								fileOutputIndex = (int)startPosition;
								
								FsFile file =  loadingFile.getFile();
								String filename = "_"+loadingFile.getName();
								DXTdebug.debug_trace("DXT: loading Filename= "+ filename);
								File newFile = new File (dir, filename);
								
								// An earlier copy of the same name is replaced.
								if(newFile.exists()) {newFile.delete();}

								FileOutputStream fos = new FileOutputStream(newFile);
								
								int mega_1= 1*1024*1024;
								// Bytes left to copy: a 5000000-byte file from 1000000 leaves
								// 4000000.
								int length = (int) (file.getLength() - startPosition);
								while(length > 0)
								{
									DXTdebug.debug_trace("DXT: loading 1 mega bytes data, length left="+ length);
									int readLength = (length > mega_1)?mega_1:length;
									length -= readLength;
									
									ByteBuffer data = ByteBuffer.allocateDirect(readLength);
									file.read(fileOutputIndex, data);
									// Advances by what the read delivered, so the next read starts
									// right after it.
									fileOutputIndex += data.position();
									data.rewind();
									
									fos.write(data.array());
									data.clear();
									
									// Abort is checked after each 1 MiB piece is written;
									// listeners then get onFileLoadingError 1001.
									if(fileLoadingAborted.get())
									{
										for (DxtWiFiFileEventListener listener : fileEventListeners) 
										{
											listener.onFileLoadingError(loadingFile, 1001, "abort");
										}
										break;
									}
								}
								
								fos.close();
								
								// A partial copy from an aborted load is deleted, and onFileLoaded
								// still follows.
								if(fileLoadingAborted.get() && newFile.exists())
					            {
					                newFile.delete();
					            }
								
								gettingImage.set(false);
								fileLoadingAborted.set(false);
								for (DxtWiFiFileEventListener listener : fileEventListeners) 
								{
									listener.onFileLoaded(loadingFile, null, null);
								}
							}
							catch(Exception e) 
							{
								e.printStackTrace();
							}
							
							// Removed even when the copy failed, so a failing file is not retried.
							synchronized (waitingFiles) {waitingFiles.remove(0);}
							getDataSending.set(false);
							DXTdebug.debug_trace("DXT: doLoadFiles,getDataSending.set(false)");

						}
						catch(Exception e)
						{
							e.printStackTrace(); synchronized (waitingFiles) {if(waitingFiles.size() > 0) {waitingFiles.remove(0);}}
							getDataSending.set(false);
							DXTdebug.debug_exception("DXT: doLoadFiles,getDataSending.set(false),Exception");
						}
					}
					
				};
				sendingTask.start();
			}
		}
    }
	/**
	 * Static send used by readData and readDataTo: gives receivedPackets a fresh slot per section
	 * but leaves retryCount and the watchdog tick alone, so a read's retry count spans its chunks.
	 */
	static void doSendReadDataPacket()
	{
		int sections = (int)Math.ceil((double)readDataPacket.getSectors()/wifiSDManager.device.getSectionSize());
		if(receivedPackets != null)
		{
			synchronized (receivedPackets)
			{
				receivedPackets = new DataPacket[sections];
			}
		}
		else
		{
			receivedPackets = new DataPacket[sections];
		}
		dataSending.set(true);
		wifiSDManager.sendPacket(readDataPacket);
    }
	
	/**
	 * Reads the start of the file and reports it as streamable when the bytes of moov appear
	 * there; a read error reports false.
	 */
	public void checkVideoStreamability(final FsDirectoryEntry entry)
	{
		Thread checkTask = new Thread() 
		{ 
			public void run()
			{
				fileLoadingAborted.set(false);
				char[] moov = new char[] {'m', 'o', 'o', 'v'};
				int moovIndex = 0;
    			boolean streamable = false;
    			// Two sectors, 1024 bytes with 512-byte sectors.
    			ByteBuffer data = ByteBuffer.allocateDirect(device.getSectorSize() * 2);
    			try 
    			{
					entry.getFile().read(0, data);
					
					data.rewind();
					// a "moov" atom near the start of the file means it can be streamed
					while (data.hasRemaining())
					{
						// Matching restarts from the first letter after any mismatch.
						int c = data.get();
						
						if (c == moov[moovIndex])
						{
							moovIndex++;
							if (moovIndex == moov.length )
							{
								streamable = true;
								break;
							}
						}
						else
						{
							moovIndex = 0;
						}
					}
				}
    			catch (Exception e)
    			{
					e.printStackTrace();
				}  			
				
				if (streamable)
    			{
					DXTdebug.debug_http("DXT: It's a streamable video");
    			}
    			else
    			{
    				DXTdebug.debug_http("DXT: It's not a streamable video");
    			}
				for (VideoFileListener listener : videoFileListeners) 
				{
					listener.onStreamingModeCallback(entry, streamable);
				}
			}
		};
		
		checkTask.start();
	}


    @Override
    public void receiveDvDataPacket(DvDataPacket packet) {
        synchronized (dvDataQueue) {
            dvDataQueue.add(packet);
            try {
                dvDataQueue.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	@Override
	public void receiveNewDataInCardPacket() {
        DXTdebug.debug_trace("DXT: receiveNewDataInCardPacket");
        newDataInSDCard.set(true);
    }

    @Override
    public void receiveWiFiInfoPacket(WiFiInfoPacket infoPacket) {
        WiFiInfo wifiInfo = infoPacket.getWifiInfo();
        wifiInfoReceived = true;
		if(wifiInfoQuerying) {
			for(DxtWiFiEventListener eventlistener : eventListeners) {
                eventlistener.onWiFiInfoReceived(wifiInfo);
			}
			wifiInfoQuerying = false;
		}
	}

	/**
	 * Stored in DXTProtocolAbstraction for later packets; an IOException from it is printed.
	 */
	public void setUserAccount(String username, String password) {
        try {
            DXTProtocolAbstraction.setUsername(username);
            DXTProtocolAbstraction.setPassword(password);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void setMyIpAddr(String Addr) {
        receiver.setMyIpAddr(Addr);
    }

    public long getLastWrDateTime() {
        return receiver.getLastWrStartTime();
    }

	/**
	 * Threshold used by LoadNewFile(directory).
	 */
	public void setFirstWrDateTimeFromAppStart(long time) {
        firstWrDateTimeFromAppStart = time;
    }

    /**
     * Hands a finished frame to the session worker and wakes it.
     */
    private void runDvDataPacket(DvDataInfo dvDataInfo) {
        synchronized (dvDataPacketQueue) {
            dvDataPacketQueue.add(dvDataInfo);
            try {
                dvDataPacketQueue.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Groups DV packets into frames by transfer ID on dvDataReceiverThread and passes the oldest
     * complete frame on, dropping late packets and frames that take too long. IDs are compared
     * within a window of 100 so that a wrapped counter is still ordered.
     */
    private void processDvDataPacket(DvDataPacket packet) {
        synchronized (dvDataInfoArray) {
            if (dvStartReceive) {
                int tmpIdx = 0;
                int transId = packet.getTransferID();
                // Slot index of this packet within its frame: count 42 gives slot 3.
                int count = packet.getCount() / 14;
                boolean set = false;
                boolean add = false;
                DvDataInfo dvDataInfo = null;
                boolean checkWriteCompelete = true;
                DXTdebug.debug_DvDataLost("Receive transId:" + transId);
                //if receive first data, set this id.
                if (setPreProcessId) {
                    // The first packet of a session sets preProcessId one below its ID, so its
                    // frame counts as the next one; ID 0 sets 0.
                    setPreProcessId = false;
                    if (transId != 0) {
                        preProcessId = transId - 1;
                    } else {
                        preProcessId = 0;
                    }
                }
                // Looks for the frame this packet belongs to; tmpIdx ends at its index.
                if (dvDataInfoArray.size() != 0) {
                    for (DvDataInfo tmp : dvDataInfoArray) {
                        if (tmp.getTransId() == transId) {
                            if (packet.getTotalLen() != tmp.getTotalLen()) {
                                DXTdebug.debug_DvDataLost("different total Len!!");
                            }
                            set = true;
                            dvDataInfo = tmp;
                            break;
                        }
                        tmpIdx++;
                    }
                    DXTdebug.debug_DvDataLost("transId:" + transId + ", set:" + set + ", preProcessId:" + preProcessId);
                    if (!set) {
                        //When Transfer ID is larger than current, need to add dvDataInfo into Array
                        for (DvDataInfo tmp : dvDataInfoArray) {
                            // Also adds when this ID is more than 100 below a frame in progress,
                            // which is read as a wrapped counter.
                            if (transId > tmp.getTransId()) {
                                add = true;
                                break;
                            } else if (tmp.getTransId() - transId > 100) {
                                add = true;
                                break;
                            }
                        }
                        DXTdebug.debug_DvDataLost("transId:" + transId + ", Add:" + add);
                        // Packets of frames already handed on are dropped: with preProcessId 500,
                        // ID 450 is too old and ID 650 too far ahead, while 501 goes on.
                        if (transId <= preProcessId) {
                            if (preProcessId - transId <= 100) {
                                DXTdebug.debug_DvDataLost("lost data1 id:" + transId + ", process id:" + preProcessId);
                                return;
                            }
                        } else {
                            if (transId - preProcessId > 100) {
                                DXTdebug.debug_DvDataLost("lost data2 id:" + transId + ", process id:" + preProcessId);
                                return;
                            }
                        }
                    }
                } else {//There is no data in ary
                    // The first frame in an empty table skips the completion pass.
                    checkWriteCompelete = false;
                    add = true;
                }
                if (set) {//Just add new data into exist class
                    // Added to its existing frame; a repeat of a filled slot changes nothing.
                    dvDataInfo.setDvDataPacket(count, packet);
                    dvDataInfoArray.set(tmpIdx, dvDataInfo);
                } else if (add) {
                    //Add new class
                    dvDataInfo = new DvDataInfo(
                        transId, packet.getTotalLen(),
                        packet.getDataLength()
                    );
                    dvDataInfo.setDvDataPacket(count, packet);
                    dvDataInfoArray.add(dvDataInfo);
                    // Sport cam: battery state rides on the first packet of each new frame.
                    // Listeners hear of it when charger or status differs from the stored
                    // parameter, or when none is stored yet.
                    if (libOperationMode == LIB_MODE_SPORT_CAM) {
                        boolean setBatteryChange = false;
                        int batteryLevel;
                        //Check parameter change id.
                        boolean set_bat_id = false;
                        int tmpIdx1 = 0;
                        // Level reported to listeners: 4 while the charger value is non-zero, else
                        // the battery status.
                        batteryLevel = packet.getBatteryCharger();
                        if (batteryLevel == 0x00) {//Bat charger pin is not plug
                            batteryLevel = packet.getBatteryStatus();
                        } else {
                            batteryLevel = 4;
                        }
                        for (ElemIdInfo elem : parameterInfoArray) {
                            //find out battery information (parameter id 75)
                            if (elem.getId() == DXTProtocolAbstraction.ID_BATTERY) {
                                set_bat_id = true;
                                if (elem.getHiValue() != packet.getBatteryCharger()) {
                                    setBatteryChange = true;
                                } else if (elem.getLoValue() != packet.getBatteryStatus()) {
                                    setBatteryChange = true;
                                }
                                if (setBatteryChange) {
                                    elem.setHiValue(packet.getBatteryCharger());
                                    elem.setLoValue(packet.getBatteryStatus());
                                    parameterInfoArray.set(tmpIdx1, elem);
                                    for (DxtWiFiEventListener eventlistener : eventListeners) {
                                        eventlistener.onBatteryChange(batteryLevel);
                                    }
                                }
                                //Already update elemid,
                                break;
                            }
                            tmpIdx1++;
                        }
                        // No battery entry yet: one is created with these values and listeners are
                        // notified.
                        if (!set_bat_id) {
                            ElemIdInfo elemInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_BATTERY, 0, 0);
                            elemInfo.setHiValue(packet.getBatteryCharger());
                            elemInfo.setLoValue(packet.getBatteryStatus());
                            parameterInfoArray.add(elemInfo);
                            for (DxtWiFiEventListener eventlistener : eventListeners) {
                                eventlistener.onBatteryChange(batteryLevel);
                            }
                        }
                    }
                }

                if (checkWriteCompelete) {
                    //Find write complete data
                    int minProcessId = -1;
                    int ii;
                    // minProcessId becomes the oldest ID in the table, ignoring IDs more than 100
                    // below the running minimum as wrapped: IDs 10, 12, 11 give 10.
                    for (ii = 0; ii < dvDataInfoArray.size(); ii++) {
                        DvDataInfo tmpDvDataInfo = dvDataInfoArray.get(ii);
                        if (minProcessId >= 0) {
                            //If over 100, lost data transfer id.
                            if (minProcessId > tmpDvDataInfo.getTransId()) {
                                if (minProcessId - tmpDvDataInfo.getTransId() < 100) {
                                    minProcessId = tmpDvDataInfo.getTransId();
                                }
                            }
                        } else {
                            minProcessId = tmpDvDataInfo.getTransId();
                        }
                    }
                    // Milliseconds a frame may wait after its first packet: 50, or 70 in
                    // sport-camera mode.
                    int receive_Timeout = 50;
                    if (libOperationMode == LIB_MODE_SPORT_CAM) {
                        receive_Timeout = 70;
                    }
                    long nowTime = System.currentTimeMillis();
                    for (ii = 0; ii < dvDataInfoArray.size(); ii++) {
                        DvDataInfo tmpInfo = dvDataInfoArray.get(ii);
                        // Only the oldest frame may be handed on, and at most one per packet,
                        // since the pass ends there.
                        if (tmpInfo.getReceiveLen() >= tmpInfo.getTotalLen() &&
                            minProcessId == tmpInfo.getTransId()
                        ) {
                            DXTdebug.debug_DvData(
                                "infoIdx: " + ii + ", process id : " + tmpInfo.getTransId() + ", size:" + dvDataInfoArray.size() +
                                        ", receive Len:" + tmpInfo.getReceiveLen() + ", tot Len:" + tmpInfo.getTotalLen()
                            );
                            preProcessId = tmpInfo.getTransId();
                            runDvDataPacket(tmpInfo);
                            dvDataInfoArray.remove(ii);
                            break;
                        }
                        else if (nowTime - tmpInfo.getFirstReceiveTime() > receive_Timeout) {
                            // A frame waiting longer than the timeout is dropped and counted as
                            // incomplete; preProcessId moves to it when that is forward by less
                            // than 100, or when it has wrapped.
                            DXTdebug.debug_DvDataLost(
                                "Timeout infoIdx: " + ii + ", process id : " + tmpInfo.getTransId() + ", size:" + dvDataInfoArray.size() +
                                        ", receive Len:" + tmpInfo.getReceiveLen() + ", tot Len:" + tmpInfo.getTotalLen() + ", Time:" + (nowTime - tmpInfo.getFirstReceiveTime())
                            );
                            if (tmpInfo.getTransId() > preProcessId) {
                                if (tmpInfo.getTransId() - preProcessId < 100) {
                                    preProcessId = tmpInfo.getTransId();
                                }
                            } else {
                                if (preProcessId - tmpInfo.getTransId() > 100) {
                                    preProcessId = tmpInfo.getTransId();
                                }
                            }
                            incompleteJpegFrames++;
                            // ii-- keeps the loop on the entry that slides into this index.
                            dvDataInfoArray.remove(ii--);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Ends the session: the receive loops notice within 400 ms and new DV packets are ignored at
	 * once.
	 */
	public void stopDvReceive() {
        dv_stopReceive = true;
        dvStartReceive = false;
    }

	public long getReceiveJpegFrames() {
        return receiveJpegFrames;
    }

	public long getIncompleteJpegFrames() {
        return incompleteJpegFrames;
    }

    /**
     * The tag and length sit in the 8 bytes before the data offset, so the offset must be at least
     * 8.
     */
    private static boolean isHeaderInRange(DvDataPacket packet) {
        byte[] data = packet.getByteArray();
        int offset = packet.getDataOffset();
        return data != null && offset >= 8 && offset <= data.length;
    }

    /**
     * Compares offset with array length minus len rather than adding, so large values cannot
     * overflow.
     */
    private static boolean isRangeInArray(byte[] data, int offset, int len) {
        return data != null && offset >= 0 && len >= 0 && offset <= data.length - len;
    }

    /**
     * Sums the payload of every slot: the first packet from its data offset to its end, the rest
     * by data length. Returns -1 for a missing packet, a range outside its array or a sum above
     * totalLen; slots of 7160, 7168 and 5000 bytes against 20488 give 19328.
     */
    private static int getJpegDataLength(DvDataInfo dvDataInfo, int totalLen) {
        if (totalLen < 0) {
            return -1;
        }
        int length = 0;
        for (int idx = 0; idx < dvDataInfo.getPacketSize(); idx++) {
            DvDataPacket packet = dvDataInfo.getDvData(idx);
            if (packet == null) {
                return -1;
            }
            int dataLen = (idx == 0)
                ? packet.getLength() - packet.getDataOffset()
                : packet.getDataLength();
            if (!isRangeInArray(packet.getByteArray(), packet.getDataOffset(), dataLen)
                || dataLen > totalLen - length) {
                return -1;
            }
            length += dataLen;
        }
        return length;
    }

    /**
     * Runs on the session worker: checks the first packet for the 00dc tag, joins all payloads
     * into one JPEG and decodes it for listeners as onReceiveNewBmp. Frames with a bad tag, a
     * missing packet or bad lengths are counted as incomplete.
     */
    private void integrateDvDataPacketToBitmap(DvDataInfo dvDataInfo) {
        // Resolution code 0 and no sampling unless the size matches a listed one.
        int resulotion = 0;
        int inSampleSize = 1;

        receiveJpegFrames++;
        if (dvDataInfo.getDvData(0) != null) {
            DvDataPacket tmpDvPacket = dvDataInfo.getDvData(0);
            String chunkTag;

            //Check Dv strain is 00dc
            if (isHeaderInRange(tmpDvPacket)) {
                chunkTag = new String(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 8,
                    TAG_00dc.length()
                );
            } else {
                chunkTag = "";
            }
            if (chunkTag.equals(TAG_00dc)) {
                int total_len = 0;
                byte[] first_len_buf = new byte[4];
                System.arraycopy(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 4,
                    first_len_buf,
                    0,
                    4
                );
                // Little-endian length after the tag, built byte by byte; XOR into 0 sets each
                // byte's bits since they do not overlap. Bytes 00 50 00 00 give 20480, plus 8 for
                // tag and length, 20488.
                total_len =
                    (total_len ^ ((first_len_buf[3] & 0x000000FF) << 24));
                total_len =
                    (total_len ^ ((first_len_buf[2] & 0x000000FF) << 16));
                total_len =
                    (total_len ^ ((first_len_buf[1] & 0x000000FF) << 8));
                total_len =
                    (total_len ^ ((first_len_buf[0] & 0x000000FF) << 0));
                //****Unsigned Char 0xFF, signed 0xFFFFFFFF in Java...
                total_len += 8;

                int jpegLen = getJpegDataLength(dvDataInfo, total_len);
                int written = 0;
                DXTdebug.debug_DvData(
                    "Integrate ID:" + dvDataInfo.getTransId() + ", jpegTotalLen:" + total_len
                            + ", total Cnt:" + dvDataInfo.getPacketSize() + ", receive Cnt:" + dvDataInfo.getReceivePackets()
                );
                //Check Dv data is complete
                if (dvDataInfo.getPacketSize() == dvDataInfo.getReceivePackets() && jpegLen >= 0) {
                    // Reached only when every slot arrived and the payload fits within the stated
                    // length.
                    byte[] jpegData = new byte[jpegLen];
                    //Copy receive data into video format
                    for (int idx = 0; idx < dvDataInfo.getPacketSize(); idx++) {
                        tmpDvPacket = dvDataInfo.getDvData(idx);
                        int offset = tmpDvPacket.getDataOffset();
                        int dataLen;
                        if (idx == 0) {
                            dataLen =
                                tmpDvPacket.getLength() - tmpDvPacket.getDataOffset();
                        } else {
                            dataLen = tmpDvPacket.getDataLength();
                        }
                        System.arraycopy(
                            tmpDvPacket.getByteArray(),
                            offset,
                            jpegData,
                            written,
                            dataLen
                        );
                        written += dataLen;
                    }

                    //Parsing resulotion
                    BitmapFactory.Options bmFactoryFlag = new BitmapFactory.Options();
                    // First pass reads only the image size, which picks the sampling and the
                    // resolution code.
                    bmFactoryFlag.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(
                        jpegData, 0, jpegData.length, bmFactoryFlag
                    );
                    // 1920x1080 maps to code 4 and 1440x1080 to 3, both decoded at a quarter of
                    // each side (1920x1080 becomes 480x270); 1280x720, 848x480 and 640x480 map to
                    // 2, 1 and 0 at full size.
                    if (bmFactoryFlag.outWidth == 1920 &&
                        bmFactoryFlag.outHeight == 1080
                    ) {
                        inSampleSize = 4;
                        resulotion = 4;
                    } else if (bmFactoryFlag.outWidth == 1440 &&
                        bmFactoryFlag.outHeight == 1080
                    ) {
                        inSampleSize = 4;
                        resulotion = 3;
                    } else if (bmFactoryFlag.outWidth == 1280 &&
                        bmFactoryFlag.outHeight == 720
                    ) {
                        inSampleSize = 1;
                        resulotion = 2;
                    } else if (bmFactoryFlag.outWidth == 848 &&
                        bmFactoryFlag.outHeight == 480
                    ) {
                        inSampleSize = 1;
                        resulotion = 1;
                    } else if (bmFactoryFlag.outWidth == 640 &&
                        bmFactoryFlag.outHeight == 480
                    ) {
                        inSampleSize = 1;
                        resulotion = 0;
                    }
                    bmFactoryFlag.inJustDecodeBounds = false;
                    bmFactoryFlag.inSampleSize = inSampleSize;
                    //Decode bitmap;
                    Bitmap tmpBitmap = BitmapFactory.decodeByteArray(
                        jpegData, 0, jpegData.length, bmFactoryFlag
                    );
                    // decodeByteArray returns null for data it cannot decode; listeners receive
                    // the info either way.
                    MjpegInfo newMJpegInfo = new MjpegInfo(tmpBitmap, resulotion);
                    //Update to UI

                    for (DxtWiFiEventListener eventlistener : eventListeners) {
                        eventlistener.onReceiveNewBmp(newMJpegInfo);
                    }
                } else {
                    DXTdebug.debug_DvData("Data lost");
                    incompleteJpegFrames++;
                }
            } else {
                DXTdebug.debug_DvData(
                    "Not 00dc, ID:" + dvDataInfo.getTransId() + ", total Cnt:" + dvDataInfo.getPacketSize()
                            + ", receive Cnt:" + dvDataInfo.getReceivePackets() + ", offset:" + tmpDvPacket.getDataOffset()
                );
                incompleteJpegFrames++;
            }
        } else {
            //The first frame is lost.
            //check receive data
            incompleteJpegFrames++;
            DXTdebug.debug_DvData(
                "Lost First Frame, ID:" + dvDataInfo.getTransId() + ", total Cnt:" + dvDataInfo.getPacketSize()
                        + ", receive Cnt:" + dvDataInfo.getReceivePackets()
            );
            for (int jj = 0; jj < dvDataInfo.getPacketSize(); jj++) {
                if (dvDataInfo.getDvData(jj) == null) {
                    DXTdebug.debug_DvDataLost(
                        "LOST ID:" + dvDataInfo.getTransId() + ", Cnt:" + jj
                                + ", lost size:" + (dvDataInfo.getTotalLen() - dvDataInfo.getReceiveLen())
                    );
                }
            }
        }
    }

    /**
     * Stream counterpart of integrateDvDataPacketToBitmap: writes a complete frame, header
     * included, to out on the session worker. Frames missing a packet are counted and skipped
     * whole; a slot whose range does not fit stops the frame partway, leaving the bytes written so
     * far in out.
     */
    private void integrateDvDataPacket(DvDataInfo dvDataInfo, OutputStream out) {
        DvDataPacket tmpDvPacket;
        String chunkTag;
        DXTdebug.debug_DvData("Process ID:" + dvDataInfo.getTransId());
        receiveJpegFrames++;
        if (dvDataInfo.getDvData(0) != null) {
            tmpDvPacket = dvDataInfo.getDvData(0);

            //Check Dv strain is 00dc
            if (isHeaderInRange(tmpDvPacket)) {
                chunkTag = new String(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 8,
                    TAG_00dc.length()
                );
            } else {
                chunkTag = "";
            }
            if (chunkTag.equals(TAG_00dc)) {
                int total_len = 0;
                byte[] first_len_buf = new byte[4];
                System.arraycopy(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 4,
                    first_len_buf,
                    0,
                    4
                );
                total_len =
                    (total_len ^ ((first_len_buf[3] & 0x000000FF) << 24));
                total_len =
                    (total_len ^ ((first_len_buf[2] & 0x000000FF) << 16));
                total_len =
                    (total_len ^ ((first_len_buf[1] & 0x000000FF) << 8));
                total_len =
                    (total_len ^ ((first_len_buf[0] & 0x000000FF) << 0));
                //****Unsigned Char 0xFF, signed 0xFFFFFFFF in Java...
                total_len += 8;

                int written = 0;
                DXTdebug.debug_DvData(
                    "Integrate ID:" + dvDataInfo.getTransId() + ", jpegTotalLen:" + total_len
                            + ", total Cnt:" + dvDataInfo.getPacketSize() + ", receive Cnt:" + dvDataInfo.getReceivePackets()
                );
                //Check Dv data is complete
                if (dvDataInfo.getPacketSize() != dvDataInfo.getReceivePackets()) {
                    DXTdebug.debug_DvData("Data lost");
                    incompleteJpegFrames++;
                    for (int ii = 0; ii < dvDataInfo.getPacketSize(); ii++) {
                        if (dvDataInfo.getDvData(ii) == null) {
                            DXTdebug.debug_DvDataLost(
                                "LOST ID:" + dvDataInfo.getTransId() + ", Total:" + dvDataInfo.getPacketSize() + ", Cnt:" + ii +
                                        ", lost size:" + (dvDataInfo.getTotalLen() - dvDataInfo.getReceiveLen())
                            );
                        }
                    }
                    return;
                } else {
                    try {
                        //Copy receive data into video format
                        for (int idx = 0; idx < dvDataInfo.getPacketSize(); idx++) {
                            if (dvDataInfo.getDvData(idx) != null) {
                                tmpDvPacket = dvDataInfo.getDvData(idx);
                                int offset = tmpDvPacket.getDataOffset();
                                int dataLen;
                                if (idx == 0) {
                                    // Unlike integrateDvDataPacketToBitmap, the stream output keeps the
                                    // 8-byte tag and length header, so offset moves back by 8 and
                                    // length grows by 8.
                                    offset = offset - 8;
                                    dataLen =
                                        tmpDvPacket.getLength() - tmpDvPacket.getDataOffset() + 8;
                                } else {
                                    dataLen = tmpDvPacket.getDataLength();
                                }
                                if (!isRangeInArray(tmpDvPacket.getByteArray(), offset, dataLen)) {
                                    DXTdebug.debug_DvData("Data lost");
                                    incompleteJpegFrames++;
                                    break;
                                }
                                out.write(
                                    tmpDvPacket.getByteArray(), offset, dataLen
                                );
                                written += dataLen;
                            } else {
                                if (total_len - written >= 7168) {
                                    out.write(emptyData, 0, 7168);
                                    written += 7168;
                                } else if (total_len - written > 0) {
                                    out.write(emptyData, 0, total_len - written);
                                    written += total_len - written;
                                }
                            }
                        }
                        out.flush();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                DXTdebug.debug_DvData(
                    "Not 00dc, ID:" + dvDataInfo.getTransId() + ", total Cnt:" + dvDataInfo.getPacketSize()
                            + ", receive Cnt:" + dvDataInfo.getReceivePackets() + ", offset:" + tmpDvPacket.getDataOffset()
                );
                incompleteJpegFrames++;
            }
        } else {
            //The first frame is lost.
            //check receive data
            incompleteJpegFrames++;
            DXTdebug.debug_DvData(
                "Lost First Frame, ID:" + dvDataInfo.getTransId() + ", total Cnt:" + dvDataInfo.getPacketSize()
                        + ", receive Cnt:" + dvDataInfo.getReceivePackets()
            );
            for (int jj = 0; jj < dvDataInfo.getPacketSize(); jj++) {
                if (dvDataInfo.getDvData(jj) == null) {
                    DXTdebug.debug_DvDataLost(
                        "LOST ID:" + dvDataInfo.getTransId() + ", Cnt:" + jj
                                + ", lost size:" + (dvDataInfo.getTotalLen() - dvDataInfo.getReceiveLen())
                    );
                }
            }
        }
    }


	/**
	 * Blocks the caller until dv_stopReceive is set, while a worker thread drains
	 * dvDataPacketQueue through integrateDvDataPacketToBitmap.
	 */
	public void receiveLiveViewPic() {
		dvTotalXmitLen = 0;
		// Padding buffer for integrateDvDataPacket, fresh for this session.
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

		// Session state is reset before dvStartReceive opens the gate, so no packet is grouped
		// under the previous session's IDs.
		setPreProcessId = true;
		dv_stopReceive = false;
		dvStartReceive = true;
		// operation mode 2: live view
		if(libOperationMode==LIB_MODE_SPORT_CAM){
			this.liveViewInProgress = true;
		}
		// Session worker: drains finished frames in order and decodes each, then waits for
		// runDvDataPacket to notify.
		dvDataReceiveProcesserThread = new Thread() {
			@Override
			public void run() {
				while (dvStartReceive == true) {
					synchronized (dvDataPacketQueue) {
						while (dvDataPacketQueue.size() > 0) {
							DvDataInfo dvDataInfo = dvDataPacketQueue.get(0);
							dvDataPacketQueue.remove(0);
							integrateDvDataPacketToBitmap(dvDataInfo);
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
		// Blocks the calling thread, rechecking the stop flag every 400 ms.
		while (!dv_stopReceive) {
			lock.lock();
			try {
				delayCondition.await(400, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lock.unlock();
		}
		// Ends the session: padding released and dvStartReceive cleared so new packets are
		// ignored.
		emptyData = null;
		dvStartReceive = false;
		if(libOperationMode==LIB_MODE_SPORT_CAM){
			this.liveViewInProgress = false;
		}
	}

	/**
	 * Like receiveLiveViewPic, but each frame is written raw to out and out is closed at the end.
	 * In recorder modes the loop also ends when dvTotalXmitLen equals maxLen.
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
		
		// Same worker as live view but writing each frame to out; once the session has ended it
		// stops waiting.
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
							if (dvStartReceive)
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
			if((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR){
				if(maxLen==dvTotalXmitLen)
					break;
			}
		}
		emptyData = null;
		// Cleared under the queue's lock, so no write is under way, and the worker is woken to
		// end; it writes nothing more to out.
		synchronized (dvDataPacketQueue) {
			dvStartReceive = false;
			dvDataPacketQueue.notifyAll();
		}
		try {
			// out is closed here when the session ends.
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		DXTdebug.debug_DvData("Done");
		
	}

	/**
	 * Handles every DataPacket on dataReceiverThread. Replies with the current transfer ID fill
	 * receivedPackets; once every slot is full they wake a waiting reader or, with none, advance
	 * the bootstrap from MBR to boot sector to file-system construction, or finish an FSInfo
	 * check.
	 */
	private void processDataPacket(DataPacket packet) {
		packet.printPacket(false);
		if (packet.getTransferID() == readDataPacket.getTransferID()) {
			int offset = packet.getDataOffset();
			int length = packet.getDataLength();
			// The data range must lie inside the packet.
			if (packet.getLength() < offset + length) {
				DXTdebug.debug_read("DXT: the received packet is malformed");
				return;
			}
			if (receivedPackets != null && receivedPackets.length > 0) {
				// Slot from the section count: count 16 with 8-sector sections is slot 2.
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

			// Complete: the watchdog tick restarts, since progress was made.
			dataSending.set(false);
			readDataTimerTick.set(0);
			if (dataBuffer != null) {
				synchronized (dataBuffer) {
					dataCollected.set(true);
					try {
						dataBuffer.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (status == STATUS_SEARCHING_BOOT_SECTOR) {
				byte[] data = packet.getByteArray();
				// not a boot sector: read the partition's BPB LBA from the MBR
				if ((data[offset]&0xFF) != 0xEB || (data[offset+2]&0xFF) != 0x90) {
					// The MBR's first partition entry keeps its start LBA at byte 454, that is 32
					// + 422, little-endian, so at least 458 bytes are needed.
					if (length < 32 + 426) {
						DXTdebug
								.debug_read("DXT: the received packet is too short to read BPB_LBA");
						return;
					}
					// The sector is kept in device.bpb before moving on.
					device.bpb.put(data, offset, length);
					device.bpbLBA = Utility.byteArrayToInt_4_LittleEndien(data,
							offset + 32 + 422);
					DXTdebug.debug_read("DXT: BPB_LBA=" + device.bpbLBA);
					status = STATUS_WAITING_BOOT_SECTOR;
					readDataPacket.setLBA(device.bpbLBA);
					readDataPacket.incrementTransferID();
					// The boot sector at the partition start is requested next under a new
					// transfer ID.
					sendPacket(readDataPacket);
					return;
				}
				try {
					ByteArrayOutputStream bpb = new ByteArrayOutputStream();
					bpb.write(packet.getByteArray(), offset, length);
					// A null result sends the card to the exFAT reader on a new thread.
					device.fileSystem = DxtWiFiFileSystem
							.createWithBPB(bpb.toByteArray());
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
															DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
															DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR_MSG);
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
												DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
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
						status = STATUS_WAITING_DATA;
						receiver.addNewDataPacketListener(this);
						
						status = STATUS_WAITING_DATA;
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
												DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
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
								DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
								e.getLocalizedMessage());
					}
				}
			} else if (status == STATUS_WAITING_BOOT_SECTOR) {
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
															DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
															DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR_MSG);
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
												DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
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
						status = STATUS_WAITING_DATA;
						receiver.addNewDataPacketListener(this);
						
						status = STATUS_WAITING_DATA;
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
											if(libOperationMode == LIB_MODE_SPORT_CAM){													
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
														DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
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
								DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR,
								e.getLocalizedMessage());
					}
				}
			}else if (status == STATUS_GET_FSI) {
				
				DXTdebug.debug_newdataIn("Running in status is STATUS_GET_FSI");
				byte[] data = packet.getByteArray();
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

				if ((fsiFreeClusterCount != 0xFFFFFFFFL) || (fsiNextFreeCluster != 2)) {
					
					long freeClusterCount = device.fs.getFreeClusterCnt();
					long nextFreeCluster = device.fs.getNextFreeCluster();
					DXTdebug.debug_newdataIn("old free cluster cnt:"
							+ freeClusterCount + ", old next free:"
							+ nextFreeCluster);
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
				}status =STATUS_WAITING_DATA;
				DXTdebug.debug_newdataIn("check FSI Data Done");
				getPreWriteStatusDone();
				if (libOperationMode == LIB_MODE_SPORT_CAM) {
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
			if (readDataPacket == null) {
				readDataPacket = new ReadDataPacket(device.isFragmentMode());
				readDataPacket.setMaxLBA(device.getCapacity());
			}
			status = STATUS_SEARCHING_BOOT_SECTOR;
			readDataPacket.setSecotrs(1);
			readDataPacket.setLBA(0);
			sendReadDataPacket();
		}
	}
	
	public void chkPreWriteStatus() throws IOException {
		
		DXTdebug.debug_newdataIn("running!!!");
		  
		  if((wifiSDManager.device==null)||(!wifiSDManager.device.fileSystem.isFAT32()))
		  
		  return;
		  
		  if(readDataPacket == null) {
			  readDataPacket = new ReadDataPacket(wifiSDManager.device.isFragmentMode());
			  readDataPacket.setMaxLBA(wifiSDManager.device.getCapacity()); }
			  
		  wifiSDManager.status = STATUS_GET_FSI;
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


	public static void readDataTo(DxtWiFiDevice device, OutputStream out, long devOffset, long bytesToRead) throws IOException {
		dataBuffer = ByteBuffer.allocate(1);
		boolean abort = false;
		int bytesLeft = (int) bytesToRead;		
		int startSector = (int) (devOffset / device.getSectorSize());
		int sectorOffset = (int) (devOffset % device.getSectorSize());		
		int numSectors = (int) Math.ceil((double)(bytesToRead - (device.getSectorSize() - sectorOffset)) / device.getSectorSize()) + 1;
		
		DXTdebug.debug_read("DXT: readDataTo,startSector=" + startSector + ",numSectors=" + numSectors);
		
		synchronized(dataBuffer) {
			retryCount.set(0);
			while (numSectors > 0 && !abort && !fileLoadingAborted.get()) {			
				try {
					dataCollected.set(false);
					
					int sectors;
					if (numSectors > MAX_TRANSFER_SECTORS) {
						sectors = MAX_TRANSFER_SECTORS;					
					} else {
						sectors = numSectors;
					}
					numSectors -= sectors;										
					readDataPacket.setLBA(device.bpbLBA + startSector);
					startSector += sectors;
					readDataPacket.setSecotrs(sectors);
					readDataPacket.incrementTransferID();					
					doSendReadDataPacket();
				
					long timeout = DEFAULT_TIMEOUT;
						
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
					if (retryCount.getAndIncrement() > maxRetry) {
						throw new IOException("retry count > maxTry=" + maxRetry);							
					} else {
						doSendReadDataPacket();
					}
						
					long timeout = DEFAULT_TIMEOUT;	
						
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
						if ((i == 0) && (sectorOffset > 0)) {
							length = Math.min(receivedPackets[i].getDataLength() - sectorOffset, bytesLeft);							
							
							int remaining = length;
							
							try {
								int offset = receivedPackets[i].getDataOffset() + sectorOffset;
								
								while (remaining > 0) {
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
						if (bytesLeft == 0) {
							break;
						}
					}
				
					if (gettingImage.get()) {
						for (DxtWiFiFileEventListener listener : wifiSDManager.fileEventListeners) {
							float progressPercentage = 0;
							try {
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
		timer.schedule(new HouseKeepTimer(), 0, 20);
	}
	
	public void startGetFileSystem() {
		Thread task = new Thread() {
			@Override
			public void run() {
				if (device.fs == null) {
					constructSDFileSystem();
					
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
							eventListener.onDeviceError(DxtWiFiDevice.DEVICE_UNFORMATTED_ERROR, DxtWiFiDevice.DEVICE_UNFORMATTED_ERROR_MSG);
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
				wcvrSM_Timeout = true;
				
				while (true) {
					lock.lock();
					try {
						wcvrSM_Condition.await(timeOut, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					lock.unlock();	
					
					if (setSM_Pause) {
						continue;
					}		
					else if ((setInfoList.size() > 0) && (wcvrSM_Timeout)) {
						DXTdebug.debug_JpegSize("Set State Machine Timeout!!");
						ElemIdInfo elemIdInfo = setInfoList.get(0);
						if((elemIdInfo.getstatus() & SET_NO_QUERY_FUNC) == SET_NO_QUERY_FUNC) {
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
			// The handler below binds to this thread's looper, or to the main looper when this
			// thread has none, so that its messages are handled without this call waiting.
			if(looper == null){
				looper = Looper.getMainLooper();
				DXTdebug.debug_Shun("main looper : "+looper);
			}
			
			if (wcvrStateMachineTimeoutHandler == null) {
				wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler(looper);
			}
			
			startWcvrSetStateMachineTimeoutThread();
			if (setInfoList.size() > 0) {
				setInfoList.clear();
			}					
			
			// set sensor rate
			if ((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
				ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_REC_MODE, 0, 0);            
			    elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
			    elemIdInfo.setStatus(0);
			    setInfoList.add(elemIdInfo);
			}
	   
			// set recording mode
			ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_WiFi_CONNECT, 0, 1);
	        elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
	        
	    	if ((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
	    	    elemIdInfo.setStatus(SET_GET_FILESYSTEM);
	    	}
	    	else if (libOperationMode == LIB_MODE_SPORT_CAM) {						
	    	    elemIdInfo.setStatus(SET_DEVICE_RDY_LISTENER);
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
			if (device.getMajorVersion() > 3) {
				udpMaxIndex = MAX_DV_PORT_NUM;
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
					return;
				}
			}
			
			if (parameterInfoArray.size() > 0) {
				parameterInfoArray.clear();
			}
			parameterInfoArray = packet.getIdInfo();
			
			if (libOperationMode == LIB_MODE_SPORT_CAM) {
				for (ElemIdInfo elemInfo : parameterInfoArray) {
					if (elemInfo.getId() == 1) {
						for (DxtWiFiEventListener eventListener : eventListeners) {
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
		synchronized(dataQueue) {
			dataQueue.add(packet);	
			
			try {
				dataQueue.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles timeout and reissue messages for the set/query state machine on the thread of its
	 * Looper: the one passed in, else that of the thread it was created on.
	 *
	 * Runs the state-machine actions on the handler's thread:
	 * 0 = set timeout processing, 1 = re-issue query packet, 2 = re-issue set packet.
	 *
	 * Reads the static singleton, so a message that arrives before it is assigned is dropped. what
	 * 0 is a set timeout, 1 reissues a query, 2 reissues a set.
	 *
	 * msg.what 0 runs the timeout step, 1 resends the query packet, 2 resends the set packet;
	 * other values are ignored.
	 */
	static class WcvrStateMachineTimeoutHandler extends Handler { 
		WcvrStateMachineTimeoutHandler() {
		}

		WcvrStateMachineTimeoutHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) { 
			if(wifiSDManager != null) {
				switch(msg.what) { 
					case 0: //parameter timeout
						wifiSDManager.setParameterTimeoutProcess();							
						break; 
					case 1: //reissue query packet
						DXTdebug.debug_brian("brian");
						wifiSDManager.issueQueryParameterPacket();											
						break;  
					
					case 2: //reissue set packet
						wifiSDManager.issueSetParameterPacket();		
						break;

					default:
						break;
				} 
			}
        } 
    } 

	public void swapDayNight() {
		int day = 0;
		int paramId = DXTProtocolAbstraction.ID_SET_IR;
		if(libOperationMode == LIB_MODE_WCVR_DUAL) {
			paramId = DXTProtocolAbstraction.ID_SET_IR_DUAL;
		}
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == paramId) {
				day = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap dayNight, current is :" + day);
				//toggle between 0 and 1
				day += 1;
				// Adding 1 and masking with 0x01 flips the low bit: 0 becomes 1 and 1 becomes 0,
				// while 2 becomes 1 and 3 becomes 0. If no element with paramId is found, day stays
				// 0 and 0 is sent.
				day &= 0x01;
				break;
			}
		}

		DXTdebug.debug_JpegSize("swap dayNight, set to :" + day);
		
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(paramId, 0, day);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapDisplayLens() {
		int rearLens = 0;
		int paramId = DXTProtocolAbstraction.ID_SET_SWITCH_LENS;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == paramId) {
				rearLens = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap display Lens, current is :" + rearLens);
				//toggle between 0 and 1
				rearLens += 1;
				rearLens &= 0x01;
				break;
			}
		}

		DXTdebug.debug_JpegSize("swap dayNight, set to :" + rearLens);
		
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(paramId, 0, rearLens);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapDisplayDateTime() {
		int turnOn = 0;
		int paramId = DXTProtocolAbstraction.ID_SHOW_TIME_IN_FRAME;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == paramId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Display Date Time, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(paramId, 0, turnOn);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapMotionDetect() {
		int turnOn = 0;
		int paramId = DXTProtocolAbstraction.ID_MOTION_DET;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == paramId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Motion Detect, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(paramId, 0, turnOn);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapAudioRec() {
		int turnOn = 0;
		int paramId = DXTProtocolAbstraction.ID_AUDIO_REC;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == paramId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Motion Detect, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(paramId, 0, turnOn);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapSequence() {
		int turnOn = 0;
		int paramId = DXTProtocolAbstraction.ID_SEQUENCE;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == paramId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Sequence, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(paramId, 0, turnOn);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setResolution(int resolution) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_RESOLUTION, 0, resolution);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setCyclingRec(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_CYCLE_REC, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setAutoTrunOffPwr(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_AUTO_TURN_OFF_PWR, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setFreq(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_FREQ, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setEvValue(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_EV_VALUE, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setParkMode(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_PARK_MODE, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setGSensor(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_GRAVITY_SENSOR, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setImageResolution(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_IMAGE_RESOLUTION, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setImageQuality(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_IMAGE_QUALITY, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setSharpness(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_SHARPNESS, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setWhiteBalance(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_WHITE_BALANCE, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setISO(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_ISO, 0, value);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setWifiButton(int mode) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_WIFI_BUTTON, 0, mode);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void startRecMode() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}

		//mode info
		bChangeMode = true;
		cRecMode = 1;
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_REC_MODE, 0, 1);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);					

		issueSetParameterPacket();
	}
	
	public void stopRecMode() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}

		//mode info
		bChangeMode = true;
		cRecMode = 2;
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_REC_MODE, 0, 2);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);					

		issueSetParameterPacket();
	}
	
	public void shoot() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}

		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_SHOOT, 0, 1);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);					

		issueSetParameterPacket();
	}
	
	public void queryWcvrCurrentTime() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrQueryStateMachineTimeoutThread();
		
		//pack query packet
		if(queryInfoList.size() > 0) {
			queryInfoList.clear();
		}

		ElemIdInfo queryElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_ENTER, 0, 0);
		queryElemIdInfo.setFunc(DXTProtocolAbstraction.FUNC_SINGLE_QUERY);
		queryElemIdInfo.setStatus(QUERY_DEVICE_PARAMETER_LISTENER);
		queryInfoList.add(queryElemIdInfo);
		
		DXTdebug.debug_brian("Query Parameter, queryInfoList.size() : " + queryInfoList.size());	
		
		issueQueryParameterPacket();
	}

	public void setNewWcvrDateTime(DateTimeInfo dateTimeInf) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
		
		int year = dateTimeInf.getYear() - 2000;
		int month = dateTimeInf.getMonth();
		int day = dateTimeInf.getDay();
		int hour = dateTimeInf.getHour();
		int min = dateTimeInf.getMin();
		int sec = dateTimeInf.getSec();
		
		//enter
		ElemIdInfo enterElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_ENTER, 0, 0);
		enterElemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		enterElemIdInfo.setStatus(0);
		setInfoList.add(enterElemIdInfo);
		
		//year and month
		ElemIdInfo yearMonthElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_YEAR_MONTH, year, month);
		yearMonthElemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		yearMonthElemIdInfo.setStatus(0);
		setInfoList.add(yearMonthElemIdInfo);
		
		//day
		ElemIdInfo dayElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_DATE_MODE, day, 0);
		dayElemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		dayElemIdInfo.setStatus(0);
		setInfoList.add(dayElemIdInfo);
		
		//hour and min
		ElemIdInfo hourMinElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_HOUR_MIN, hour, min);
		hourMinElemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		hourMinElemIdInfo.setStatus(0);
		setInfoList.add(hourMinElemIdInfo);
		
		//sec
		ElemIdInfo secElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_SEC, sec, 0);
		secElemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		secElemIdInfo.setStatus(0);
		setInfoList.add(secElemIdInfo);
		
		//exit
		ElemIdInfo exitElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_TIME_SETUP_EXIT, 0, 1);
		exitElemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		exitElemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(exitElemIdInfo);

		issueSetParameterPacket();
	}	


	public static void writeSDStop() {
		if (wifiSDManager.device == null) {
			return;
		}
		if (wifiSDManager.device.fs == null) {
			return;
		}
		if (wifiSDManager.device.isExFat == true)
			return;
		readyToStartWriting = false;
		try {
			WriteDataStopPacket writeStopPacket = new WriteDataStopPacket(
					wrFileStartTime);
			DatagramPacket dataPacket = new DatagramPacket(
					writeStopPacket.getByteArray(),
					writeStopPacket.getLength(), wifiSDManager.device.getIP(),
					UDP_SERVER_PORT);
			wifiSDManager.sender.send(dataPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receiveWriteDataStartAckPacket(WriteDataStartAckPacket packet) {
		lock.lock();
		try {
			readyToStartWriting = packet.isReadyForWrite();
			DXTdebug.debug_write("DXT: receiveWriteDataStartAckPacket,readyToStartWriting="
					+ readyToStartWriting);
			writeStartCondition.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void receiveWriteDataStopAckPacket(WriteDataStopAckPacket packet) {
		lock.lock();
		try {
			DXTdebug.debug_write("DXT: receiveWriteDataStopAckPacket");
		} finally {
			lock.unlock();
		}

	}

	@Override
	public void receiveWriteDataAckPacket(WriteDataAckPacket packet) {
		lock.lock();
		try {
			int writeEnable = packet.getWriteEnabled();
			int transId = packet.getTransID();
			receiveWriteEnable = writeEnable;
			if (receiveWriteEnable == 0) {
				readyToStartWriting = false;
			}
			if (writeTransId == transId) {
				packetsWritten = packet.getWrittenIndex();
			} else {
				packetsWritten = 0;
				DXTdebug.debug_write("Write TransID Error:" + transId
						+ ", Must " + writeTransId);
			}
			DXTdebug.debug_write("DXT: receiveWriteDataAckPacket,packetsWritten="
					+ packetsWritten);
			writeAckCondition.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void receiveWriteDataStatusResponsePacket(
			WriteDataStatusResponsePacket packet) {
		lock.lock();
		try {
			int writeEnable = packet.getWriteEnabled();
			int transId = packet.getTransID();
			receiveWriteEnable = writeEnable;
			if (receiveWriteEnable == 0) {
				readyToStartWriting = false;
			}
			if (writeTransId == transId) {
				packetsWritten = packet.getWrittenIndex();
			} else {
				packetsWritten = 0;
				DXTdebug.debug_write("Write TransID Error:" + transId
						+ ", Must " + writeTransId);
			}
			DXTdebug.debug_write("DXT: receiveWriteDataStatusResponsePacket,packetsWritten="
					+ packetsWritten);
			writeStatusCondition.signal();
		} finally {
			lock.unlock();
		}
	}

	public boolean getRootDirectoryReady() {
		return device.getRootDirectoryReady();
	}

	public static void printData(ByteBuffer data) {
		byte[] rawData = new byte[data.remaining()];
		int position = data.position();
		data.get(rawData);
		((Buffer) data).position(position);
		DXTdebug.debug_trace("DXT: sprintData:" + bytesToHex(rawData));
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@Override
	public void receiveAnyPacket() {
		lock.lock();
		try {
			receiveAnyPacket = true;
			anyPacketReceiveCondition.signal();
		} finally {
			lock.unlock();
		}
	}

	private void processReceiveDvSetPacket(boolean success, int func) {
		wcvrSM_Timeout = false;
		if (setInfoList.size() > 0) {
			ElemIdInfo elemIdInfo = setInfoList.get(0);
			setInfoList.remove(0);
			lock.lock();
			try {
				wcvrSM_Condition.signal();
			} finally {
				lock.unlock();
			}

			DXTdebug.debug_JpegSize("receive set Parameter, ID:"
					+ elemIdInfo.getId() + ", Func:" + elemIdInfo.getFunc()
					+ ", LoValue:" + elemIdInfo.getLoValue() + ", HiValue:"
					+ elemIdInfo.getHiValue());

			DXTdebug.debug_JpegSize("receive set Parameter, status: "
					+ elemIdInfo.getstatus());

			DXTdebug.debug_JpegSize("Remain set elem size: "
					+ setInfoList.size());

			boolean findElemId = false;
			int idx = 0;
			if (success) {
				for (ElemIdInfo elemIdInf : parameterInfoArray) {
					if (elemIdInf.getId() == elemIdInfo.getId()) {
						findElemId = true;
						elemIdInf.setHiValue(elemIdInfo.getHiValue());
						elemIdInf.setLoValue(elemIdInfo.getLoValue());
						parameterInfoArray.set(idx, elemIdInf);
						DXTdebug.debug_JpegSize("Change elem Info: ID:"
								+ elemIdInf.getId() + ", New State Hi:"
								+ elemIdInf.getHiValue() + ", Lo"
								+ elemIdInf.getLoValue());
						break;
					}
					idx++;
				}

				if (findElemId == false) {
					parameterInfoArray.add(elemIdInfo);
					DXTdebug.debug_JpegSize("new elem Info: ID:"
							+ elemIdInfo.getId() + ", State:"
							+ elemIdInfo.getHiValue() + ", Lo"
							+ elemIdInfo.getLoValue());
				}
			}
			

			if ((elemIdInfo.getstatus() & SET_DEVICE_PARAMETER_LISTENER) == SET_DEVICE_PARAMETER_LISTENER) {
				for (DxtWiFiEventListener listener : eventListeners) {
					DXTdebug.debug_JpegSize("Call onSetDeviceParameter");
					if (libOperationMode == LIB_MODE_SPORT_CAM) {
						listener.onSetDeviceParameter(success, func);
					} else {
						listener.onSetDeviceParameter(success);
					}
				}
			} else if ((elemIdInfo.getstatus() & SET_GET_FILESYSTEM) == SET_GET_FILESYSTEM) {
				startGetFileSystem();
			} else if ((elemIdInfo.getstatus() & SET_LIVE_VIEW_LISTENER) == SET_LIVE_VIEW_LISTENER) {		
				for (DxtWiFiEventListener listener : eventListeners) {
					if ((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
						listener.onLiveViewStatus(true);	
					}
					else if(libOperationMode == LIB_MODE_SPORT_CAM)
					{
						int mode = 0;
						for (ElemIdInfo orgInf : parameterInfoArray) {
							if (orgInf.getId() == DXTProtocolAbstraction.ID_REC_MODE) {
								mode = orgInf.getLoValue();
								break;
							}
						}
						
						listener.onLiveViewStatusForWSDV(true, mode == 1 ? 1 : 0);
					}
				}
				
				
				if((elemIdInfo.getstatus() & SET_START_LIVE_VIEW) == SET_START_LIVE_VIEW)
				{
					startLiveViewThread();
				}
				
				else if(libOperationMode == LIB_MODE_SPORT_CAM)
				{						
					dv_stopReceive = true;
				}
			} else if ((elemIdInfo.getstatus() & SET_DEVICE_RDY_LISTENER) == SET_DEVICE_RDY_LISTENER) {
				for (DxtWiFiEventListener listener : eventListeners) {
					DXTdebug.debug_Shun("Set device Ready listener");
					listener.onDeviceReady(0);
				}
			}

			if (setInfoList.size() > 0) {
				issueSetParameterPacket();
			}
		} else {
			lock.lock();
			try {
				wcvrSM_Condition.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void receiveDvSetPacket(DvSetParameterPacket packet) {
		boolean success = packet.getStatus();
		int func = packet.getFunc();

		DXTdebug.debug_brian("running receiveDvSetPacket!!, func:"
				+ packet.getFunc() + ", success : " + success);
		
		if ((func == 11) && (libOperationMode == LIB_MODE_SPORT_CAM)) {
			for (DxtWiFiEventListener listener : eventListeners) {
				listener.onSetDeviceParameter(success, func);
			}			
		}
		else if (((func == 8) || (func == 9)) && (libOperationMode == LIB_MODE_SPORT_CAM)) {
			for (DxtWiFiEventListener listener : eventListeners) {
				listener.onCardCapacityStatus(func == 9);
			}
		}
		else{
			processReceiveDvSetPacket(success, func);
		}

	}

	@Override
	public void receiveDvQueryPacket(DvQueryParameterPacket packet) {
		DXTdebug.debug_JpegSize("Receive DV Query Packet!!, queryInfoList.size() : "
				+ queryInfoList.size());
		wcvrSMQuery_Timeout = false;
		if (queryInfoList.size() > 0) {
			ElemIdInfo elemIdInfo = queryInfoList.get(0);
			queryInfoList.remove(0);
			DXTdebug.debug_JpegSize("elemIdInfo.getstatus() : "
					+ elemIdInfo.getstatus());
			lock.lock();
			try {
				wcvrSMQuery_Condition.signal();
			} finally {
				lock.unlock();
			}
			ArrayList<ElemIdInfo> elemIdInf = packet.getIdInfo();

			if (libOperationMode == LIB_MODE_SPORT_CAM) {
				for (ElemIdInfo elemIdInfTemp : elemIdInf) 
				{
					int idx = 0;
					for (ElemIdInfo orgInf : parameterInfoArray) {
						if (elemIdInfTemp.getId() == orgInf.getId()) {
							orgInf.setLoValue(elemIdInfTemp.getLoValue());
							orgInf.setHiValue(elemIdInfTemp.getHiValue());
							parameterInfoArray.set(idx, orgInf);
						}
						idx++;
					}				
				}
			}

			if ((elemIdInfo.getstatus() & QUERY_DEVICE_PARAMETER_LISTENER) == QUERY_DEVICE_PARAMETER_LISTENER) {
				for (DxtWiFiEventListener listener : eventListeners) {
					listener.onQueryDeviceParameter(elemIdInf);
				}
			} else if ((elemIdInfo.getstatus() & QUERY_THEN_SET) == QUERY_THEN_SET) {
				boolean findElem = false;
				if (setInfoList.size() == 0) {
					return;
				}

				for (ElemIdInfo elemIdInformation : elemIdInf) {

					ElemIdInfo setElemIdInfo = setInfoList.get(0);
					if ((elemIdInformation.getId() == elemIdInfo.getId())
							&& (elemIdInformation.getId() == setElemIdInfo
									.getId())) {
						if ((elemIdInformation.getLoValue() == setElemIdInfo
								.getLoValue())
								&& (elemIdInformation.getHiValue() == setElemIdInfo
										.getHiValue())) {
							DXTdebug.debug_Shun("pre-Setting success!!, call process receive DV Set Packet");

							processReceiveDvSetPacket(true, 0);

						} else {
							DXTdebug.debug_Shun("pre-Setting Fail!!, re-call issue");
							issueSetParameterPacket();
						}
						findElem = true;
						setSM_Pause = false;
						break;
					}
				}

				if (!findElem) {
					DXTdebug.debug_JpegSize("Can not find elem!! ");
				}
				return;

			} else if ((elemIdInfo.getstatus() & QUERY_WSDV_REC_MODE_START_LIVEVIEW) == QUERY_WSDV_REC_MODE_START_LIVEVIEW) {
				for (ElemIdInfo elemIdInformation : elemIdInf) {
					if (elemIdInformation.getId() == DXTProtocolAbstraction.ID_REC_MODE) {
						if (wcvrStateMachineTimeoutHandler == null) {
							wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
						}
						startWcvrSetStateMachineTimeoutThread();

						if (setInfoList.size() > 0) {
							setInfoList.clear();
						}
						
						if(elemIdInformation.getLoValue() != 1){
							ElemIdInfo elemIdInfo1 = new ElemIdInfo(
									DXTProtocolAbstraction.ID_REC_MODE, 0, 0x02);
							elemIdInfo1.setFunc(DXTProtocolAbstraction.SINGLE_SET);
							elemIdInfo1.setStatus(0x00);
							setInfoList.add(elemIdInfo1);
						}

						ElemIdInfo elemIdInfo1 = new ElemIdInfo(
								DXTProtocolAbstraction.ID_START_STOP_REC, 0, 0);
						elemIdInfo1.setFunc(DXTProtocolAbstraction.TURN_ON_LIVE_VIEW);
						elemIdInfo1.setStatus(SET_NO_QUERY_FUNC | SET_START_LIVE_VIEW | SET_LIVE_VIEW_LISTENER);
						setInfoList.add(elemIdInfo1);
						

						issueSetParameterPacket();
					}
				}

			} 
			
			
		} else {
			lock.lock();
			try {
				wcvrSMQuery_Condition.signal();
			} finally {
				lock.unlock();
			}
		}

	}

	private void startLiveViewThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				receiveLiveViewPic();
			}
		};

		thread.start();
	}

	private void setParameterTimeoutProcess() {
		if (wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}

		startWcvrQueryStateMachineTimeoutThread();

		if (setInfoList.size() == 0) {
			return;
		}

		// Timeout, Issue Query Parameter.
		ElemIdInfo elemIdInfo = setInfoList.get(0);

		ElemIdInfo queryElemIdInfo = new ElemIdInfo(elemIdInfo.getId(), 0, 0);
		queryElemIdInfo.setFunc(DXTProtocolAbstraction.FUNC_SINGLE_QUERY);
		queryElemIdInfo.setStatus(QUERY_THEN_SET);

		boolean findElem = false;
		int idx = 0;
		for (ElemIdInfo inf : queryInfoList) {
			if (inf.getId() == queryElemIdInfo.getId()) {
				findElem = true;
				break;
			}

			idx++;
		}

		if (findElem) {
			queryInfoList.set(idx, queryElemIdInfo);
		} else {
			queryInfoList.add(queryElemIdInfo);
		}
		
		DXTdebug.debug_JpegSize("set timeout change to query, queryInfoList.size() : " + queryInfoList.size());
		
		DXTdebug.debug_brian("brian");
		issueQueryParameterPacket();		
	}

	public void startLiveView() {
		if ((libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {

			if (wcvrStateMachineTimeoutHandler == null) {
				wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
			}
			startWcvrSetStateMachineTimeoutThread();

			if (setInfoList.size() > 0) {
				setInfoList.clear();
			}

			ElemIdInfo elemIdInfo = new ElemIdInfo(
					DXTProtocolAbstraction.ID_REC_MODE, 0, 0x01);
			elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
			elemIdInfo.setStatus(0x00);
			setInfoList.add(elemIdInfo);

			ElemIdInfo elemIdInfo1 = new ElemIdInfo(DXTProtocolAbstraction.ID_START_STOP_REC,
					0, 0);
			elemIdInfo1.setFunc(DXTProtocolAbstraction.TURN_ON_LIVE_VIEW);
			elemIdInfo1.setStatus(SET_NO_QUERY_FUNC | SET_START_LIVE_VIEW | SET_LIVE_VIEW_LISTENER);
			setInfoList.add(elemIdInfo1);

			issueSetParameterPacket();
		} 
		
		
		else if (libOperationMode == LIB_MODE_SPORT_CAM) {
			for (ElemIdInfo inf : queryInfoList) {
				if (inf.getId() == DXTProtocolAbstraction.ID_REC_MODE) {
					inf.getLoValue();
				}								
			}
		
				if (wcvrStateMachineTimeoutHandler == null) {
					wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
				}
				startWcvrQueryStateMachineTimeoutThread();

				if (queryInfoList.size() > 0) {
					queryInfoList.clear();
				}

				ElemIdInfo portInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_REC_MODE, 0, 0);
				portInfo.setFunc(DXTProtocolAbstraction.FUNC_SINGLE_QUERY);
				portInfo.setStatus(QUERY_WSDV_REC_MODE_START_LIVEVIEW);
				queryInfoList.add(portInfo);
				
				
				DXTdebug.debug_Shun("Query Parameter, queryInfoList.size() : " + queryInfoList.size());
				
				DXTdebug.debug_brian("brian");
				issueQueryParameterPacket();
			}
			
	}

	public void stopLiveView() {
		if (wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}

		startWcvrSetStateMachineTimeoutThread();

		if (setInfoList.size() > 0) {
			setInfoList.clear();
		}

		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_START_STOP_REC, 0, 0);
		elemIdInfo.setFunc(DXTProtocolAbstraction.TURN_OFF_LIVE_VIEW);
		elemIdInfo.setStatus(SET_NO_QUERY_FUNC);

		setInfoList.add(elemIdInfo);

		ElemIdInfo elemIdInfo1 = new ElemIdInfo(DXTProtocolAbstraction.ID_REC_MODE,
				0, 0);
		elemIdInfo1.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo1.setStatus(SET_LIVE_VIEW_LISTENER);
		setInfoList.add(elemIdInfo1);

		issueSetParameterPacket();
	}




	public void setFormat() {
		if ( wcvrStateMachineTimeoutHandler == null ) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		if ( setInfoList.size()  > 0 ) {
			setInfoList.clear();
		}
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_FORMAT, 0, 1);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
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
		ElemIdInfo queryElemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_FORMAT, 0, 0);
		queryElemIdInfo.setFunc(DXTProtocolAbstraction.FUNC_SINGLE_QUERY);//Query func =1
		queryElemIdInfo.setStatus(QUERY_DEVICE_PARAMETER_LISTENER);
		queryInfoList.add(queryElemIdInfo);

		DXTdebug.debug_JpegSize("Query Parameter, queryInfoList.size() : " + queryInfoList.size());
		issueQueryParameterPacket();
	}


	private void issueSetParameterPacket() {
		// Only the head of setInfoList is sent. A reply may have emptied the list since the timeout
		// thread asked for this resend; then nothing is sent.
		if (setInfoList.isEmpty())
			return;
		ElemIdInfo elemIdInfo = setInfoList.get(0);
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
		if (queryInfoList.isEmpty())
			return;
		ElemIdInfo elemIdInfo = queryInfoList.get(0);
		Thread thread = new Thread(){
			public void run() {
				int id = elemIdInfo.getId();
				if ((id == DXTProtocolAbstraction.ID_TIME_SETUP_EXIT) || (id == DXTProtocolAbstraction.ID_TIME_SETUP_YEAR_MONTH) || (id == DXTProtocolAbstraction.ID_TIME_SETUP_DATE_MODE) || (id == DXTProtocolAbstraction.ID_TIME_SETUP_HOUR_MIN) || (id == DXTProtocolAbstraction.ID_TIME_SETUP_SEC)) {
					id = DXTProtocolAbstraction.ID_TIME_SETUP_ENTER; // IDs 81 to 85 are queried through ID 80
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
		if ( setInfoList.size() > 0 && connect == false && (libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
			setInfoList.clear();
		}
		if ( libOperationMode == LIB_MODE_SPORT_CAM && connect == false) {
			if ( !dv_stopReceive && liveViewInProgress ) {
				ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_START_STOP_REC, 0, 0);
				elemIdInfo.setFunc(DXTProtocolAbstraction.TURN_OFF_LIVE_VIEW);
				elemIdInfo.setStatus(SET_NO_QUERY_FUNC);
				setInfoList.add(elemIdInfo);
			}
			for (ElemIdInfo inf : parameterInfoArray) {
				if (inf.getId() == DXTProtocolAbstraction.ID_REC_MODE && inf.getLoValue() == 2) {
					ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_REC_MODE, 0, 0);
					elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
					elemIdInfo.setStatus(0);
					setInfoList.add(elemIdInfo);
					break;
				}
			}
		}
		DXTdebug.debug_trace("connect:"+connect);
		ElemIdInfo elemIdInfo = new ElemIdInfo(DXTProtocolAbstraction.ID_WiFi_CONNECT, 0, connect?1:0);
		elemIdInfo.setFunc(DXTProtocolAbstraction.SINGLE_SET);
		elemIdInfo.setStatus(SET_DEVICE_PARAMETER_LISTENER);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}

	private void sendAppKeepAlive() {
		Thread thread = new Thread(){
			public void run() {
				DV_Parameter packet = new DV_Parameter(DXTProtocolAbstraction.APP_KEEP_ALIVE,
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
			int index = ImageHelper.searchFFD8(thumbBuffer, 2);
			if (index >= 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(thumbBuffer, 0, thumbBuffer.length, options);
				int scale = 1;
				if (options.outWidth == 1920 &&
						options.outHeight == 1080) {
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
		if(getDataSending.get() == false) {
			synchronized(waitingAviJpgs) {
				if (waitingAviJpgs.size() > 0) {
					DXTdebug.debug_Shun("doGetAviThumbnails!!");
					getDataSending.set(true);
					DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(true)");
					Thread sendingTask = new Thread() {
						@Override
						public void run() {
							FsDirectoryEntry imageFile = null;
							try {
								synchronized (waitingAviJpgs) {
									imageFile = waitingAviJpgs.get(0);
								}
								MjpegCodec avi = new MjpegCodec();
								DXTdebug.debug_Shun("fileName"+imageFile.getName());
								if (MjpegCodec.isAviExtension(imageFile.getName())) {
									int sectorCount;
									int totalSectorCount;
									int loadBufferOffset;
									ByteArrayOutputStream bmpThumb = new ByteArrayOutputStream();
									loadBufferOffset = 0;
									totalSectorCount = (int) Math.ceil((float) imageFile.getFile().getLength() / 512);
									sectorCount = Math.min(totalSectorCount, device.fileSystem != null ? 10 : 64);
									while (totalSectorCount > 0) {
										ByteBuffer thumbBuffer = ByteBuffer.allocate(sectorCount * 512);
										imageFile.getFile().read(loadBufferOffset, thumbBuffer);
										thumbBuffer.rewind();
										bmpThumb.write(thumbBuffer.array());
										byte[] buffer = bmpThumb.toByteArray();
										avi.aviParser(buffer,false);
										if (avi.needMoreData) {
											avi.needMoreData = false;
											totalSectorCount -= sectorCount;
											loadBufferOffset += sectorCount * 512;
											sectorCount = (int) Math.ceil((float) avi.needDataLen / 512);
											sectorCount = Math.min(sectorCount, totalSectorCount);
											if (sectorCount <= 0) {
												break;
											}
											if (fileLoadingAborted.get()) {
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
										if (avi.riffAvi.listMovi.firstFrame.len < 0 || avi.riffAvi.listMovi.firstFrame.offset < 0 ||
												(long) avi.riffAvi.listMovi.firstFrame.offset + 8 + avi.riffAvi.listMovi.firstFrame.len
														> imageFile.getFile().getLength()) {
											throw new IOException("Frame exceeds file length");
										}
										sectorCount = (int) Math.ceil((float) avi.riffAvi.listMovi.firstFrame.len / 512);
										bmpThumb.reset();
										ByteBuffer thumbBuffer = ByteBuffer.allocate(sectorCount*512);
										imageFile.getFile().read(avi.riffAvi.listMovi.firstFrame.offset + 8, thumbBuffer);
										thumbBuffer.rewind();
										bmpThumb.write(thumbBuffer.array());
										try{
											bmp = buildAviImage(bmpThumb);
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (bmp != null) {
											for (DxtWiFiFileEventListener listener : fileEventListeners) {
												listener.onThumbnailImageLoaded(imageFile, bmp);
											}
										}
									}
									bmpThumb.close();
								}
								// The entry is removed only after it is processed, so loadAviJpg
								// calls made meanwhile wait their turn; if the queue was cleared
								// meanwhile, files queued since stay.
								synchronized (waitingAviJpgs) {
									waitingAviJpgs.remove(imageFile);
								}
								getDataSending.set(false);
								DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false)");
							} catch (Exception e){
								e.printStackTrace();
								synchronized (waitingAviJpgs) {
									waitingAviJpgs.remove(imageFile);
								}
								getDataSending.set(false);
								DXTdebug.debug_read("DXT: doGetThumbnails,getDataSending.set(false),Exception");
							}
							synchronized (getDataSending){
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
		public MjpgPlayInfo(FsDirectoryEntry e, int frame, int w, int h, boolean mute) {
			entry = e;
			playStartFrame = frame;
		}
		FsDirectoryEntry entry;
		int playStartFrame;
	}

	public int getMjpgTotalFrame() {
		return mjpgPlayer.riffAvi.listHdrl.mainAviHeader.dwTotalFrames;
	}

	public int getMjpgFramePerSec() {
		int result = 0;
		for (MjpegCodec.ListStrl strl : mjpgPlayer.riffAvi.listHdrl.listStrls) {
			if (strl.aviStreamHeader.isVideo) {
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
								// Zero-length index entries are skipped up to the last entry, and
								// currPlayFrame advances with them.
								while (playIdx.len == 0 &&
										currPlayFrame + 1 < mjpgPlayer.riffAvi.tableInfo.PlayIndexs.size()) {
									playIdx =
											mjpgPlayer.riffAvi.tableInfo.PlayIndexs.get(++currPlayFrame);
								}
								boolean sameFrame = false;
								if (oldPlayIdx != null && oldPlayIdx.offset == playIdx.offset) {
									sameFrame = true;
								}
								oldPlayIdx = playIdx;
								boolean bError=false;
								DXTdebug.debug_Shun("Frame:" + playIdx);
								if (!sameFrame) {
									int loadOffset = playIdx.offset +8 + (mjpgPlayer.riffAvi.listMovi.offset + 8);
									if (playIdx.len <= 0 || loadOffset < 0 ||
											(long) loadOffset + playIdx.len > entry.getFile().getLength()) {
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
									if (!bChange) {
										DXTdebug.debug_Shun("new bmp, idx:"+currPlayFrame);
										for (DxtWiFiEventListener listener : eventListeners) {
											listener.onMjpegPlayStatus(2, mPreviewInfo);
										}
									}
								}
								if (bChange) {
									bChange = false;
									currPlayFrame = changePlayFrame;
								} else {
									currPlayFrame = currPlayFrame + 4;
								}

							} catch (IOException e) {
								e.printStackTrace();
								// A frame that cannot be read is skipped like a bad entry.
								currPlayFrame = currPlayFrame + 4;
							}

						} else {
							mjpgPlaying = false;
							for (DxtWiFiEventListener listener : eventListeners) {
								listener.onMjpegPlayStatus(3, null);
							}
							DXTdebug.debug_brian("exit frame");
						}
					}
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



    class HouseKeepTimer extends TimerTask {
        public void run() {
            if (DxtWiFiManager.this.receiver == null) {
                try {
                    DxtWiFiManager.this.receiver = new UDPReceiver(DxtWiFiManager.UDP_CLIENT_PORT);
                    DxtWiFiManager.this.receiver.addInfoPacketListener(DxtWiFiManager.wifiSDManager);
                    DxtWiFiManager.this.sender = DxtWiFiManager.this.receiver.getSocket();
                    DxtWiFiManager.this.sender.setBroadcast(true);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            if (DxtWiFiManager.this.receiver != null) {
                if (DxtWiFiManager.this.device == null) {
                    DxtWiFiManager.tick = DxtWiFiManager.tick + 1L;
                    if (DxtWiFiManager.tick % 10L == 9L) {
                        DxtWiFiManager.this.getCardInfo();
                    }

                    return;
                }

                DxtWiFiManager.this.doGetDirectories();
                DxtWiFiManager.this.doLoadFiles();
                DxtWiFiManager.this.doGetThumbnails();
                DxtWiFiManager.this.doGetAviJpgs();
                DxtWiFiManager.this.doUpdateFileSystem();
                if ((DxtWiFiManager.libOperationMode & LIB_MODE_WCVR) == LIB_MODE_WCVR) {
                    DxtWiFiManager.this.doSendGetCardInfo();
                }

                DxtWiFiManager.this.doSendAppKeepAlive();
                if (DxtWiFiManager.getDataSending.get() && DxtWiFiManager.readDataTimerTick.incrementAndGet() >= DxtWiFiManager.transmitTimeout) {
                    DxtWiFiManager.dataSending.set(false);
                    DxtWiFiManager.getDataSending.set(false);
                    DxtWiFiManager.readDataTimerTick.set(0);
                }
            }

            if (DxtWiFiManager.tick % 50L == 49L && !DxtWiFiManager.this.wifiInfoQuerying) {
                DxtWiFiManager.this.wifiInfoReceived = false;
                QueryWiFiInfoPacket packet = new QueryWiFiInfoPacket();
                DxtWiFiManager.this.sendPacket(packet);
                Thread infoCheck = new Thread() {
                    public void run() {
                        // Gives up after about 1 s.
                        int waitFor = 10;
                        while (!DxtWiFiManager.this.wifiInfoReceived && (--waitFor) > 0) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (!DxtWiFiManager.this.wifiInfoReceived) {
                            Iterator iterator = DxtWiFiManager.this.eventListeners.iterator();

                            while (iterator.hasNext()) {
                                DxtWiFiEventListener listener = (DxtWiFiEventListener) iterator.next();
                                listener.onDeviceError(DxtWiFiDevice.DEVICE_READ_DATA_ERROR, DxtWiFiDevice.DEVICE_READ_DATA_ERROR_MSG);
                            }

                        }
                    }
                };
                infoCheck.start();
            }

        }

    }

    static {
        dataSending = new AtomicBoolean(false);
        readDataTimerTick = new AtomicInteger(0);
        getDataSending = new AtomicBoolean(false);
        fileLoadingAborted = new AtomicBoolean(false);
        tick = 0L;
    }
    public void playMjpeg(FsDirectoryEntry entry, int playStartFrame, int playFps, int scaleSize, boolean audioPlay) {
        int fps = 0;
        if (this.mjpgPlayerHandler == null) {
            this.mjpgPlayerHandler = new MjpgPlayerHandler();
        }

        Iterator iterator = this.mjpgPlayer.riffAvi.listHdrl.listStrls.iterator();

        while(iterator.hasNext()) {
            MjpegCodec.ListStrl listStrl = (MjpegCodec.ListStrl)iterator.next();
            if (listStrl.aviStreamHeader.isVideo) {
                fps = listStrl.aviStreamHeader.dwRate / listStrl.aviStreamHeader.dwScale;
                break;
            }
        }

        if (playFps > fps) {
            playFps = fps;
        }

        final MjpgPlayInfo mjpgPlayInfo = new MjpgPlayInfo(entry, playStartFrame, playFps, scaleSize, audioPlay);
        if (this.mjpgPlaying) {
            DXTdebug.debug_brian("wait mjpgStopByUser" + this.mjpgPlaying + this.mjpgStopByUser);
            Thread waitPlayerStop = new Thread() {
                public void run() {
                    int waitCount = 30;

                    // Wait for the running player to stop, giving up after the retry count runs out
                    while(true) {
                        try {
                            Thread.sleep(50L);
                            if (DxtWiFiManager.this.mjpgStopByUser) {
                                if (waitCount == 0) {
                                    DxtWiFiManager.this.mjpgStopByUser = false;
                                    break;
                                }

                                --waitCount;
                                continue;
                            }

                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }

                        break;
                    }

                    Message msg = DxtWiFiManager.this.mjpgPlayerHandler.obtainMessage(0, mjpgPlayInfo);
                    DxtWiFiManager.this.mjpgPlayerHandler.sendMessage(msg);
                }
            };
            waitPlayerStop.start();
        } else {
            this.mjpgStopByUser = false;
            if (!this.mjpgPlayer.riffAvi.tableInfo.getIsVaild()) {
                this.loadMjpgPlayTable(true, entry, mjpgPlayInfo);
            } else {
                Message msg = this.mjpgPlayerHandler.obtainMessage(0, mjpgPlayInfo);
                this.mjpgPlayerHandler.sendMessage(msg);
            }

        }
    }
    private void loadMjpgPlayTable(boolean getThenPlay, final FsDirectoryEntry entry, final MjpgPlayInfo mjpgPlayInfo) {
        Thread loadTableThread = new Thread() {
            public void run() {
                try {
                    DxtWiFiManager.getDataSending.set(true);

                    int totalBlocks = (int) Math.ceil((float) entry.getFile().getLength() / 512.0F);
                    // The index chunk is searched for right after the movi list
                    int offset = DxtWiFiManager.this.mjpgPlayer.riffAvi.listMovi.offset + 8 + DxtWiFiManager.this.mjpgPlayer.riffAvi.listMovi.len;
                    int aviBufSize = 0;
                    int sectorPerClus = 64;
                    if (DxtWiFiManager.this.device.fileSystem != null) {
                        sectorPerClus = DxtWiFiManager.this.device.fileSystem.sectorsPerCluster * 2;
                    }

                    DXTdebug.debug_Shun("offset: "+offset);
                    if (offset + sectorPerClus * 512 > entry.getFile().getLength()) {
                        sectorPerClus = (int)Math.ceil((float)(entry.getFile().getLength() - offset) / 512.0F);
                    }
                    aviBufSize = sectorPerClus*512;
                    DXTdebug.debug_Shun("offset: "+offset);

                    while(totalBlocks > 0) {
                        DXTdebug.debug_Shun("load bytesToRead: "+aviBufSize);

                        if (DxtWiFiManager.fileLoadingAborted.get()) {
                            DxtWiFiManager.this.mjpgPlayer = null;
                            return;
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        entry.getFile().readTo(out, offset, aviBufSize);
                        byte[] byHeaderBufferout = out.toByteArray();
                        if (byHeaderBufferout.length < 8) {
                            out.close();
                            break;
                        }
                        byte[] temphdr = new byte[4];
                        System.arraycopy(byHeaderBufferout,0,temphdr,0,4);
                        String strtemphdr = new String(temphdr);
                        int len = bytetoint_LittleEndian(byHeaderBufferout,4,4);
                        if (len < 0 || (long) offset + 8L + (long) len > entry.getFile().getLength()) {
                            out.close();
                            break;
                        }
                        if(!strtemphdr.equals("idx1"))
                        {
                            // Skip this chunk and look at the next one
                            out.close();
                            offset += 8+len;
                            DXTdebug.debug_Shun("2. offset: "+offset);
                            DXTdebug.debug_Shun("2. total Len: "+totalBlocks*512);
                            if(offset + aviBufSize > entry.getFile().getLength())
                            {
                                aviBufSize = (int) (entry.getFile().getLength() - offset);
                            }
                        }
                        else
                        {
                            if(8+len>byHeaderBufferout.length)
                            {
                                // Read again with the whole index chunk
                                out.close();
                                aviBufSize = 8+len;
                                continue;
                            }else
                            {
                                DxtWiFiManager.this.mjpgPlayer.riffAvi.tableInfo.offset = offset;
                                DxtWiFiManager.this.mjpgPlayer.riffAvi.tableInfo.len = len;
                                DxtWiFiManager.this.mjpgPlayer.aviTableParser(byHeaderBufferout);
                                break;
                            }

                        }

                    }

                    DxtWiFiManager.getDataSending.set(false);
                    Message msg;
                    if (DxtWiFiManager.this.mjpgPlayer.riffAvi.tableInfo.getIsVaild()) {
                        msg = DxtWiFiManager.this.mjpgPlayerHandler.obtainMessage(0, mjpgPlayInfo);
                        DxtWiFiManager.this.mjpgPlayerHandler.sendMessage(msg);

                        Iterator iterator = DxtWiFiManager.this.eventListeners.iterator();

                        while(iterator.hasNext()) {
                            DxtWiFiEventListener listener = (DxtWiFiEventListener)iterator.next();
                            listener.onMjpegPlayStatus(1, null);
                        }

                        return;
                    }
                    else
                    {
                        Iterator iterator = DxtWiFiManager.this.eventListeners.iterator();

                        while(iterator.hasNext()) {
                            DxtWiFiEventListener listener = (DxtWiFiEventListener)iterator.next();
                            listener.onMjpegPlayStatus(0, null);
                        }

                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        loadTableThread.start();
    }
    private int bytetoint_LittleEndian(byte[] data , int startIndex , int length)
    {
        int value = 0;
        for (int i = length-1; i >= 0; i--) {
            int temp = data[startIndex+i] & 0xff;
            value = (value<<8) | temp;
        }

        return value;
    }

    public void checkAviStreamability(final FsDirectoryEntry entry){
        if (this.mjpgPlaying || this.waitingAviJpgs.size() > 0) {
            Iterator iterator = wifiSDManager.fileEventListeners.iterator();

            while(iterator.hasNext()) {
                DxtWiFiFileEventListener listener = (DxtWiFiFileEventListener)iterator.next();
                listener.onFileLoadingThumb();
            }

            return;
        }

        Thread checkTask = new Thread() {
            public void run() {
                DxtWiFiManager.fileLoadingAborted.set(false);

                try {
                    int needLen = (int)Math.ceil((float)entry.getFile().getLength() / 512.0F);
                    int offset = 0;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DxtWiFiManager.this.mjpgPlayer = new MjpegCodec();
                    int standardBlocks =  DxtWiFiManager.this.device.fileSystem != null ? 10 : 64;
                    standardBlocks = Math.min(needLen, standardBlocks);

                    while(needLen > 0) {
                        ByteBuffer aviBuffer = ByteBuffer.allocate(standardBlocks * 512);
                        entry.getFile().read(offset, aviBuffer);
                        ((Buffer) aviBuffer).rewind();
                        byte[] thumbBuffer = aviBuffer.array();
                        out.write(thumbBuffer);
                        byte[] mjpgBuffer = out.toByteArray();
                        DxtWiFiManager.this.mjpgPlayer.aviParser(mjpgBuffer, false);
                        if (!DxtWiFiManager.this.mjpgPlayer.needMoreData) {
                            if (DxtWiFiManager.this.mjpgPlayer.isMjpgAviFormat()) {
                                break;
                            }
                            break;
                        }

                        DxtWiFiManager.this.mjpgPlayer.needMoreData = false;
                        needLen -= standardBlocks;
                        offset += standardBlocks * 512;
                        standardBlocks = (int)Math.ceil((float)DxtWiFiManager.this.mjpgPlayer.needDataLen / 512.0F);

                    }

                    out.close();
                    if (DxtWiFiManager.this.mjpgPlayer.isMjpgAviFormat()) {
                        Iterator iterator = DxtWiFiManager.this.videoFileListeners.iterator();

                        while(iterator.hasNext()) {
                            VideoFileListener listener = (VideoFileListener)iterator.next();
                            listener.onStreamingModeCallback(entry, true);
                        }

                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DXTdebug.debug_http("DXT: It's not a streamable video");
                Iterator iterator = DxtWiFiManager.this.videoFileListeners.iterator();

                while(iterator.hasNext()) {
                    VideoFileListener listener = (VideoFileListener)iterator.next();
                    listener.onStreamingModeCallback(entry, false);
                }

            }
        };
        checkTask.start();
    }
    public Bitmap getAviMjpg(File entry) {
        byte[] localBuffer = new byte[Math.min(524288, (int)entry.length())];

        try {
            FileInputStream fin = new FileInputStream(entry);

            try {
                fin.read(localBuffer);
                MjpegCodec mjpgPlayer = new MjpegCodec();

                mjpgPlayer.aviParser(localBuffer, false);
                if (mjpgPlayer.isMjpgAviFormat()) {
                    int frameLen = mjpgPlayer.riffAvi.listMovi.firstFrame.len;
                    long frameStart = (long) mjpgPlayer.riffAvi.listMovi.firstFrame.offset + 8L;
                    if (mjpgPlayer.riffAvi.listMovi.firstFrame.isVideo && frameLen >= 0 && frameStart >= 0L
                            && frameStart + (long) frameLen <= entry.length()) {
                        localBuffer = new byte[frameLen];
                        fin.close();
                        fin = new FileInputStream(entry);
                        fin.skip(mjpgPlayer.riffAvi.listMovi.firstFrame.offset + 8);
                        fin.read(localBuffer);
                        Bitmap mjpgImg = BitmapFactory.decodeByteArray(localBuffer, 0, localBuffer.length);
                        fin.close();
                        return mjpgImg;
                    }
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                fin.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
    static class MjpgPlayerHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    MjpgPlayInfo mjpgPlayInfo = (MjpgPlayInfo) msg.obj;
                    wifiSDManager.mjpgPlayStart(mjpgPlayInfo);
                    break;
                default:
                    break;
            }
        }
    }
    private class DvDataInfo {
        private int totalLen;
        private int transId;
        private int receiveLen;
        private int packetSize;
        private int receivePackets;
        private DvDataPacket[] packets;
        private long firstTime;

        public DvDataInfo(int transId, int totalLen, int receiveLen) {
            this.totalLen = totalLen;
            this.transId = transId;

            // Round up to whole packets of 7168 bytes
            int packetSize = totalLen / 7168;
            if (totalLen % 7168 > 0) {
                ++packetSize;
            }

            this.packets = new DvDataPacket[packetSize];
            this.receiveLen = 0;
            this.packetSize = packetSize;
            this.receivePackets = 0;
            this.firstTime = System.currentTimeMillis();
        }

        public void setDvDataPacket(int index, DvDataPacket packet) {
            if (this.packets[index] == null) {
                this.packets[index] = packet;
                this.receiveLen += packet.getDataLength();
                ++this.receivePackets;
            }

        }

        public int getTotalLen() {
            return this.totalLen;
        }

        public int getTransId() {
            return this.transId;
        }

        public int getReceiveLen() {
            return this.receiveLen;
        }

        public int getPacketSize() {
            return this.packetSize;
        }

        public int getReceivePackets() {
            return this.receivePackets;
        }

        public long getFirstReceiveTime() {
            return this.firstTime;
        }

        public DvDataPacket getDvData(int index) {
            return this.packets[index];
        }
    }
}
