/*
 * Connects a Wi-Fi card manager to Android screens through a single shared instance, kept in
 * sdCard by startSDCard. The constructor creates the manager and registers this object for device,
 * file and video events. Each event becomes an android.os.Message posted to Handlers that screens
 * register, either in per-topic lists (login, directory, file, device-ready, card status, battery,
 * device parameters) or in single slots (info, live view, MJPEG play). sendMessage queues each
 * message on its handler's own Looper thread, whatever thread the event came from. Commands from
 * screens go straight to the manager, and fileToHandler sends per-file loading events back to the
 * handler that asked for that file.
 */
package com.peldenex.wsdv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DateTimeInfo;
import com.peldenex.wifi.api.DxtWiFiDevice;
import com.peldenex.wifi.api.DxtWiFiEventListener;
import com.peldenex.wifi.api.DxtWiFiFileEventListener;
import com.peldenex.wifi.api.DxtWiFiFileSystem;
import com.peldenex.wifi.api.DxtWiFiManager;
import com.peldenex.wifi.api.MjpegCodec;
import com.peldenex.wifi.api.MjpegInfo;
import com.peldenex.wifi.api.MjpegPreviewInfo;
import com.peldenex.wifi.api.ReadRAW;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What-codes in different groups share values (0 appears in four groups), so a code only has
 * meaning together with the handler list it was sent to.
 */
public class DxtWiFi implements DxtWiFiEventListener, DxtWiFiFileEventListener, DxtWiFiManager.VideoFileListener {
	/**
	 * What-codes sent to login handlers: LOGIN_RESULT, DEVICE_FOUND, DEVICE_ERROR, plus
	 * UNFORMATTED_ERROR below.
	 */
	public static final int DEVICE_FOUND = 1;
	public static final int DEVICE_ERROR = 2;
	public static final int LOGIN_RESULT = 0;

	/**
	 * What-codes sent to the single info handler.
	 */
	public static final int INFO_MSG_READY = 0;
	public static final int OP_MODE_CHANGED = 1;

	/**
	 * What-codes sent to every directory handler.
	 */
	public static final int DIRECTORY_MSG_READY = 0;
	public static final int DIRECTORY_MSG_THUMBNAIL = 1;
	public static final int DIRECTORY_MSG_ROOT_READY = 2;
	public static final int DIRECTORY_MSG_ADDFILE_RESULT = 3;
	public static final int DIRECTORY_MSG_WRITE_FILE_DONE = 4;
	public static final int DIRECTORY_MSG_DIRECTORY_ADDED = 5;
	public static final int DIRECTORY_MSG_FILE_UPLOADED = 6;
	public static final int DIRECTORY_MSG_WRITE_FILE_ERROR = 7;

	/**
	 * What-codes sent to file handlers, or to the one handler mapped to a file in fileToHandler.
	 */
	public static final int FILE_MSG_LOADING_COMPLETE = 0;
	public static final int FILE_MSG_LOADING_PROGRESS = 1;
	public static final int FILE_MSG_DATA_UPDATED = 2;
	public static final int FILE_MSG_LOADING_ERROR = 3;
	public static final int FILE_MSG_VIDEO_STREAMING_CAPABILITY = 4;
	public static final int FILE_MSG_FILE_SCAN = 5;
	public static final int FILE_MSG_FREE_SPACE = 6;
	public static final int FILE_MSG_LOADING_THUMB = 7;
	public static final int FILE_MSG_FILE_SCAN_DONE = 8;

	/**
	 * Sent to login handlers too, so its value 3 must stay distinct from LOGIN_RESULT,
	 * DEVICE_FOUND and DEVICE_ERROR.
	 */
	public static final int UNFORMATTED_ERROR = 3;

	public final float FileListCnt = 10;

	/**
	 * Cache state for getLastWriteDateTime: the flag records that firstWriteTime already holds the
	 * manager's value.
	 */
	private boolean getFirstWriteTime = false;
	private long firstWriteTime = 0L;

	/**
	 * Each table holds upper-case extensions, matched case-insensitively against the text after
	 * the last dot of a name.
	 */
	private static final String[] SUPPORTED_IMAGE_TYPE = new String[] { "JPG",
			"BMP", "PNG", "RAW" };
	private static final String[] SUPPORTED_MUSIC_TYPE = new String[] { "MP3",
			"WAV" };
	private static final String[] SUPPORTED_VIDEO_TYPE = new String[] { "AVI",
			"MOV", "MP4", "WMV", "M4V", "3GP", "3G2", "M2T", "MTS", "M2TS",
			"M2V" };
	/**
	 * A subset of the video types, used by isSupportedStreamingVideo.
	 */
	private static final String[] SUPPORTED_STREAMING_VIDEO = new String[] {
			"MP4", "M4V", "3GP", "3G2", "M2T", "MTS" };

	/**
	 * Set by startSDCard; getNewFile also goes through this field rather than through this.
	 */
	public static DxtWiFi sdCard;
	private DxtWiFiManager manager;

	private ArrayList<Handler> directoryHandlers = new ArrayList<Handler>();
	private ArrayList<Handler> fileHandlers = new ArrayList<Handler>();
	private ArrayList<Handler> devHandlers = new ArrayList<Handler>();
	private ArrayList<Handler> devRdyHandlers = new ArrayList<Handler>();
	private ArrayList<Handler> cardStatusHandlers = new ArrayList<Handler>();
	private ArrayList<Handler> BatteryStatusHandlers = new ArrayList<Handler>();
	private Handler infoHandler = null;
	private ArrayList<Handler> deviceParameterInfHandlers = new ArrayList<Handler>();
	private Handler deviceParameterInfHandler = null;
	private Handler liveViewHandler = null;
	private Handler mjpgPlayHandler = null;
	private ArrayList<Handler> loginHandler = new ArrayList<Handler>();
	/**
	 * Filled by loadImage and loadFile before each load starts, and emptied by the loaded or error
	 * callback for that entry. Lookups use the entry's equals and hashCode.
	 */
	private HashMap<FsDirectoryEntry, Handler> fileToHandler = new HashMap<FsDirectoryEntry, Handler>();
	public static ArrayList<FsFile> images = new ArrayList<FsFile>();
	/**
	 * Shared across instances; loadImage clears it before every image load.
	 */
	public static HashMap<FsDirectoryEntry, ByteBuffer> dataMap = new HashMap<FsDirectoryEntry, ByteBuffer>();
	public boolean receiveNewData = false;
	/**
	 * Read only through getDeviceFound, which also requires a connected card.
	 */
	private boolean deviceFound = false;
	private String ssid;
	/**
	 * Starts as true, and only setCardStatus changes it; onCardCapacityStatus does not write it.
	 */
	private boolean cardStatus = true;

	public DisplayMetrics displayMetrics;

	/**
	 * Private, so only startSDCard creates instances. Registering for all three listener kinds
	 * lets one object handle every manager callback.
	 */
	private DxtWiFi(Context applicationContex) {
		manager = DxtWiFiManager.defaultWiFiSDManager(applicationContex, 2);
		manager.addEventListener(this);
		manager.addFileEventListener(this);
		manager.addVideoFileListener(this);
	}

	/**
	 * Each call replaces sdCard with a new instance and a new manager.
	 */
	static void startSDCard(Context applicationContext) {
		sdCard = new DxtWiFi(applicationContext);
	}

	// **********************************************
	// Override interface
	// **********************************************
	@Override
	public void onDeviceFound(DxtWiFiDevice device) {
		// The device object travels as msg.obj with what DEVICE_FOUND.
		for (Handler handler : loginHandler) {
			Message msg = handler.obtainMessage(DEVICE_FOUND, device);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileSystemConstructed(DxtWiFiFileSystem fileSystem) {

	}

	public static long startTime;

	@Override
	public void onDirectoryReady(FsDirectoryEntry directoryEntry) {
		DXTdebug.debug_GetDir("Running: size:" + directoryHandlers.size());
		// The entry travels as msg.obj. The root directory comes through its own callback with
		// DIRECTORY_MSG_ROOT_READY.
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_READY,
					directoryEntry);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRootDirectoryReady(FsDirectory rootDirectory) {
		DXTdebug.debug_trace("KTC: onRootDirectoryReady,rootDirectory="
				+ rootDirectory);
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_ROOT_READY,
					rootDirectory);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Only the two listed error codes reach login handlers, with the error text as msg.obj; any
	 * other code is dropped without a message.
	 */
	@Override
	public void onDeviceError(int errorCode, String errorMessage) {
		for (Handler handler : loginHandler) {
			if (errorCode == DxtWiFiDevice.DEVICE_FILESYSTEM_ERROR) {
				Message msg = handler.obtainMessage(DEVICE_ERROR, errorMessage);
				handler.sendMessage(msg);
			} else if (errorCode == DxtWiFiDevice.DEVICE_UNFORMATTED_ERROR) {
				Message msg = handler.obtainMessage(UNFORMATTED_ERROR,
						errorMessage);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * A handler that asked for this file gets the only message, and its mapping is removed, so a
	 * later event for the same entry goes to every file handler instead. Only the bitmap is
	 * forwarded; the data buffer is not passed on.
	 */
	@Override
	public void onFileLoaded(FsDirectoryEntry file, Bitmap image,
			ByteBuffer data) {
		DXTdebug.debug_trace("KTC: \tonFileLoaded:" + file.getName());
		Handler handler = fileToHandler.get(file);
		if (handler != null) {
			DXTdebug.debug_trace("KTC: \thandler:" + handler);
			Message msg = handler.obtainMessage(FILE_MSG_LOADING_COMPLETE, 0,
					0, image);
			handler.sendMessage(msg);
			fileToHandler.remove(file);
		} else {
			for (Handler h : fileHandlers) {
				DXTdebug.debug_trace("KTC: \thandler:" + h.toString());
				Message msg = h.obtainMessage(FILE_MSG_LOADING_COMPLETE, 0, 0,
						image);
				h.sendMessage(msg);
			}
		}
	}

	/**
	 * Progress is a fraction turned into a whole percent in arg2, and the cast truncates: 0.376
	 * becomes 37. The mapping is kept because loading is still running.
	 */
	@Override
	public void onFileLoading(FsDirectoryEntry file, int arg1, float progress) {
		Handler handler = fileToHandler.get(file);
		if (handler != null) {
			Message msg = handler.obtainMessage(FILE_MSG_LOADING_PROGRESS,
					arg1, (int) (progress * 100), file);
			handler.sendMessage(msg);
		} else {
			for (Handler h : fileHandlers) {
				Message msg = h.obtainMessage(FILE_MSG_LOADING_PROGRESS, arg1,
						(int) (progress * 100), file);
				h.sendMessage(msg);
			}
		}
	}

	/**
	 * Goes only to the handler that asked for the file, then drops the mapping. With no mapping,
	 * the error produces no message at all.
	 */
	@Override
	public void onFileLoadingError(FsDirectoryEntry file, int errCode,
			String errMsg) {
		Handler handler = fileToHandler.get(file);
		if (handler != null) {
			Message msg = handler.obtainMessage(FILE_MSG_LOADING_ERROR,
					errCode, 0, file);
			handler.sendMessage(msg);
			fileToHandler.remove(file);
		}
	}

	/**
	 * A null thumbnail is only logged. Otherwise every directory handler gets the same map
	 * instance, with keys "file" and "image".
	 */
	@Override
	public void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap thumbnailImage) {
		DXTdebug.debug_read("KTC: thumbNailImageReady: file=" + file.getName());
		if (thumbnailImage == null) {
			DXTdebug.debug_read("KTC: \tthumbnailImage=null");
		} else {
			DXTdebug.debug_read("KTC: \tthumbnailImage=("
					+ thumbnailImage.getWidth() + "x"
					+ thumbnailImage.getHeight() + ")");
			HashMap<String, Object> obj = new HashMap<String, Object>();
			obj.put("file", file);
			obj.put("image", thumbnailImage);
			for (Handler handler : directoryHandlers) {
				Message msg = handler.obtainMessage(DIRECTORY_MSG_THUMBNAIL,
						obj);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onSDDataUpdated() {
		DXTdebug.debug_newdataIn("KTC: onSDDataUpdated()");
		// Each send has its own try block, so an exception for one handler does not stop delivery
		// to the rest.
		for (Handler handler : fileHandlers) {
			DXTdebug.debug_newdataIn("KTC: onSDDataUpdated, handler=" + handler);
			try {
				Message msg = handler.obtainMessage(FILE_MSG_DATA_UPDATED);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScanNewFile(FsDirectory file) {
		for (Handler handler : fileHandlers) {
			DXTdebug.debug_newdataIn("KTC: onScanNewFile, handler=" + handler);
			try {
				Message msg = handler.obtainMessage(FILE_MSG_FILE_SCAN, file);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScanDone() {
		for (Handler handler : fileHandlers) {
			DXTdebug.debug_newdataIn("KTC: onScanNewFile, handler=" + handler);
			try {
				// The two-argument obtainMessage puts 0 into msg.obj as a boxed Integer, not into
				// arg1.
				Message msg = handler
						.obtainMessage(FILE_MSG_FILE_SCAN_DONE, 0);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGetLongValue(long l) {
		for (Handler handler : fileHandlers) {
			DXTdebug.debug_trace("KTC: onGetLongValue, handler=" + handler);
			try {
				// The long value arrives boxed as a Long in msg.obj.
				Message msg = handler.obtainMessage(FILE_MSG_FREE_SPACE, l);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWiFiInfoReceived(WiFiInfo info) {
		// Single slot: without an info handler, the info is dropped.
		if (infoHandler != null) {
			Message msg = infoHandler.obtainMessage(INFO_MSG_READY, info);
			infoHandler.sendMessage(msg);
		}
	}

	@Override
	public void onAutehenticateResult(int result) {
		for (Handler handler : loginHandler) {
			// The result code goes in arg1, and arg2 is 0.
			Message msg = handler.obtainMessage(LOGIN_RESULT, result, 0);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onWiFiOPModeChanged() {
		if (infoHandler != null) {
			Message msg = infoHandler.obtainMessage(OP_MODE_CHANGED);
			infoHandler.sendMessage(msg);
		}
	}

	@Override
	public void onAddFileResult(FsDirectoryEntry fileCreated) {
		DXTdebug.debug_trace("KTC: \tonAddFileResult:" + fileCreated.getName());
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_ADDFILE_RESULT,
					fileCreated);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileWriteDone(FsFile file) {
		DXTdebug.debug_trace("KTC: \tonFileWriteDone:" + file);
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_WRITE_FILE_DONE,
					file);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileWriteError(int errCode, String errMsg) {
		DXTdebug.debug_trace("KTC: \tonFileWriteError:" + errMsg);
		for (Handler handler : directoryHandlers) {
			// The error code goes in arg1 and the text in msg.obj.
			Message msg = handler.obtainMessage(
					DIRECTORY_MSG_WRITE_FILE_ERROR, errCode, 0, errMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * An IOException is only printed, so the caller cannot tell that start failed.
	 */
	void start(String username, String password, String folder) {
		try {
			manager.start(username, password, folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void updateFolder(String folder) {
		manager.updateFolder(folder);
	}

	void authenticate(String account, String passwd) {
		manager.authenticate(account, passwd);
	}

	void setMyIp(String ip) {
		manager.setMyIpAddr(ip);
	}

	String getMyIp() {
		return manager.getMyIpAddress();
	}

	/**
	 * Returns null when no device is present or when getRoot throws.
	 */
	FsDirectory getRootDirectory() {
		if (manager.device != null) {
			try {
				return manager.getRoot();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	void addDirectoryHandler(Handler h) {
		directoryHandlers.add(h);
	}

	void addFileHandler(Handler h) {
		DXTdebug.debug_trace("KTC: addFileHandler:" + h);
		fileHandlers.add(h);
	}

	void addDevHandler(Handler h) {
		devHandlers.add(h);
	}

	/**
	 * Replaces any earlier info handler; only one screen receives info events at a time.
	 */
	void setInfoHandler(Handler infoHandler) {
		this.infoHandler = infoHandler;
	}

	void addLoginHandler(Handler handler) {
		loginHandler.add(handler);
	}

	void removeLoginHandler(Handler handler) {
		loginHandler.remove(handler);
	}

	void removeDevHandler(Handler handler) {
		devHandlers.remove(handler);
	}

	void removeDirectoryHandler(Handler h) {
		directoryHandlers.remove(h);
	}

	void removeFileHandler(Handler h) {
		DXTdebug.debug_trace("KTC: removeFileHandler:" + h);
		fileHandlers.remove(h);
	}

	/**
	 * Clears the slot whatever handler is passed in.
	 */
	void removeInfoHandler(Handler infoHandler) {
		this.infoHandler = null;
	}

	void getDirectory(FsDirectoryEntry dir) {
		manager.getDirectory(dir);
	}

	FsDirectoryEntry addDirectory(FsDirectory parent, String name)
			throws IOException {
		return manager.addDirectory(parent, name);
	}

	FsDirectoryEntry addFile(FsDirectory dir, String name) throws IOException {
		return manager.addFile(dir, name);
	}

	/**
	 * Reaches through device and fs directly, so both must be present.
	 */
	void flush() throws IOException {
		manager.device.fs.flush();
	}

	void WriteDataToFile(FsFile file, long offset, ByteBuffer data)
			throws IOException {
		manager.WriteDataToFile(file, offset, data);
	}

	void cancelDirectoryReading(FsDirectoryEntry directoryEntry) {
		manager.cancelDirectoryReading(directoryEntry);
	}

	void loadThumb(FsDirectoryEntry file) {
		manager.loadThumbnail(file);
	}

	/**
	 * The handler is mapped before the load starts, so a fast completion callback still finds it.
	 */
	public void loadImage(FsDirectoryEntry file, Handler h, int width, int height) {
		dataMap.clear();
		fileToHandler.put(file, h);
		manager.loadImage(file, width, height);
	}

	void cancelFileLoading(FsDirectoryEntry file) {
		manager.cancelFileLoading(file);
	}

	/**
	 * An exception from the manager is only printed, and the mapping stays until a loaded or error
	 * callback for that entry arrives.
	 */
	public void loadFile(FsDirectoryEntry file, Handler h, long startPos) {
		try {
			fileToHandler.put(file, h);
			manager.loadFile(file, startPos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadNewShotImage(final int width, final int height) {
		DXTdebug.debug_trace("KTC: KTCWiFiSD:loadNewShotImage");
		manager.loadNewShotImage(width, height);
	}

	public void loadNewReceiveFile() {
		manager.loadNewReceiveFile();
	}

	public void SwapWiFiOPMode(boolean connectToMyAP, int ssid_num) {
		manager.swapWiFiOPMode(connectToMyAP, ssid_num);
	}

	/**
	 * With no dot, lastIndexOf gives -1 and the whole name is taken as the extension. Example:
	 * "IMG_7.jpg" gives "jpg", which matches "JPG". Names not in the table go on to the RAW check.
	 */
	static boolean isSupportedImageType(String name) {
		boolean isImageType = false;
		int dotIndex = name.lastIndexOf('.');
		String extension = name.substring(dotIndex + 1);
		for (int i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
			if (extension.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
				isImageType = true;
				break;
			}
		}

		if (isImageType == false) {
			isImageType = isSupportedRAWType(name);
		}

		return isImageType;
	}

	static boolean isSupportedRAWType(String name) {
		return ReadRAW.isSupportedRAWType(name);
	}

	static boolean isSupportAVIFile(String name) {
		return MjpegCodec.isAviExtension(name);
	}

	/**
	 * Same extension lookup as the image check, with no fallback.
	 */
	static boolean isSupportedMusicType(String name) {
		boolean isMusicType = false;
		int dotIndex = name.lastIndexOf('.');
		String extension = name.substring(dotIndex + 1);
		for (int i = 0; i < SUPPORTED_MUSIC_TYPE.length; i++) {
			if (extension.equalsIgnoreCase(SUPPORTED_MUSIC_TYPE[i])) {
				isMusicType = true;
				break;
			}
		}
		return isMusicType;
	}

	/**
	 * Example: "clip.MOV" counts as video here but not as streaming video, since MOV is missing
	 * from the streaming table.
	 */
	static boolean isSupportedVideoType(String name) {
		boolean isVideoType = false;
		int dotIndex = name.lastIndexOf('.');
		String extension = name.substring(dotIndex + 1);
		for (int i = 0; i < SUPPORTED_VIDEO_TYPE.length; i++) {
			if (extension.equalsIgnoreCase(SUPPORTED_VIDEO_TYPE[i])) {
				isVideoType = true;
				break;
			}
		}
		return isVideoType;
	}

	/**
	 * Same lookup against the streaming subset only.
	 */
	static boolean isSupportedStreamingVideo(String name) {
		boolean isStreamingVideo = false;
		int dotIndex = name.lastIndexOf('.');
		String extension = name.substring(dotIndex + 1);
		for (int i = 0; i < SUPPORTED_STREAMING_VIDEO.length; i++) {
			if (extension.equalsIgnoreCase(SUPPORTED_STREAMING_VIDEO[i])) {
				isStreamingVideo = true;
				break;
			}
		}
		return isStreamingVideo;
	}

	/**
	 * Returns "" when no device is present. A ClassCastException from the cast, or any other
	 * exception, is caught and also leaves "".
	 */
	String getVolumeLabel() {
		String volumeLabel = "";
		if (manager.device == null) {

		} else {
			try {
				FatFileSystem fatfs = (FatFileSystem) manager.device.fs;
				volumeLabel = fatfs.getVolumeLabel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return volumeLabel;
	}

	/**
	 * The exFAT flag is checked before the cast to FatFileSystem. A FAT type outside the three
	 * listed leaves "".
	 */
	String getFatType() {
		String fatType = "";
		if (manager.device == null) {

		} else {
			try {
				if (manager.device.isExFat) {
					fatType = "exFAT";
				} else {
					FatFileSystem fatfs = (FatFileSystem) manager.device.fs;
					FatType type = fatfs.getFatType();

					if (type == FatType.FAT12) {
						fatType = "FAT12";
					} else if (type == FatType.FAT16) {
						fatType = "FAT16";
					} else if (type == FatType.FAT32) {
						fatType = "FAT32";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return fatType;
	}

	/**
	 * Returns 0 when no device is present or getSize throws.
	 */
	long getCapacity() {
		long capacity = 0;
		if (manager.device == null) {

		} else {
			try {
				capacity = manager.device.getSize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return capacity;
	}

	/**
	 * When fs is null, a file-system fetch is started first. If fs is still null afterwards, the
	 * exception is caught and 0 is returned.
	 */
	long getFreeSpace() {
		long freeSpace = 0;
		if (manager.device == null) {

		} else {
			try {
				if (manager.device.fs == null) {
					DXTdebug.debug_brian("fs == null");
					getFileSystem();
				}
				freeSpace = manager.device.fs.getFreeSpace();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return freeSpace;
	}

	/**
	 * Unlike getFreeSpace, returns nothing itself; it only asks the manager.
	 */
	void getNewFreeSpace() {
		manager.getFreeSpace();
	}

	/**
	 * These getters return "" when no device is present instead of reaching into device.
	 */
	String getMacAddress() {
		if (manager.device == null) {
			return "";
		} else {
			return manager.device.getMacAddress();
		}
	}

	String getIP() {
		if (manager.device == null) {
			return "";
		} else {
			return manager.device.getIPString();
		}
	}

	String getFirmwareVersion() {
		if (manager.device == null) {
			return "";
		} else {
			return manager.device.getFirmwareVersion();
		}
	}
	
	String getSubVersion() {
		if (manager.device == null) {
			return "";
		} else {
			return manager.device.getSubVersion();
		}
	}

	void getWifiInfo() {
		manager.queryWifiInfo();
	}

	void updateWiFiInfo(WiFiInfo info) {
		manager.updateWiFiInfo(info);
	}

	void checkVideoStreamability(FsDirectoryEntry file) {
		manager.checkVideoStreamability(file);
	}

	void checkAviStreamability(FsDirectoryEntry file) {
		manager.checkAviStreamability(file);
	}

	Bitmap getAviMjpg(File file) {
		return manager.getAviMjpg(file);
	}

	/**
	 * The capability flag goes in arg1 as 1 or 0, and the entry in msg.obj.
	 */
	@Override
	public void onStreamingModeCallback(FsDirectoryEntry file, boolean flag) {
		for (Handler handler : fileHandlers) {
			Message msg = handler.obtainMessage(
					FILE_MSG_VIDEO_STREAMING_CAPABILITY, flag ? 1 : 0, 0, file);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Checks for a null manager, so it returns false after closeDevice.
	 */
	boolean isCardConnected() {
		if (manager == null) {
			return false;
		} else if (manager.device == null) {
			return false;
		}
		return true;
	}

	/**
	 * Ready means both a device and a file system object are present.
	 */
	boolean isFileSystemReady() {
		if (manager.device == null) {
			return false;
		} else if (manager.device.fs == null) {
			return false;
		}
		return true;
	}

	public void writeFileTo(OutputStream out, FsDirectoryEntry entry,
			long startPos, long endPos) throws IOException {
		manager.writeFileTo(out, entry, startPos, endPos);
	}

	public void writeDvFileTo(OutputStream out, long endPos) {
		manager.writeDvFileTo(out, endPos);
	}
	
	public void stopDvReceive() {
		manager.stopDvReceive();
	}

	/**
	 * After this, manager is null. Only isCardConnected and getDeviceFound check for that; every
	 * other method dereferences manager directly and must not be called.
	 */
	void closeDevice() {
		manager.closeDevice();
		manager = null;
	}

	void setUserAccount(String account, String password) {
		this.manager.setUserAccount(account, password);
	}

	/**
	 * No device check here, so a device must be present.
	 */
	boolean isAPMode() {
		return manager.device.getAPMode();
	}

	void startShootAnView() {
		manager.invokeShootAndViewFeature();
	}

	public boolean writeDataStart() {
		return DxtWiFiManager.writeSDStart();
	}

	public void writeDataStop() {
		DxtWiFiManager.writeSDStop();
	}

	public void fileUploaded(FsDirectory latestDirectory) {
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_FILE_UPLOADED,
					latestDirectory);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Example: 1699 ms becomes 1000 ms before it is handed to the manager.
	 */
	public void setWriteFileStartTime(long WrTime) {
		// Truncate to whole seconds, kept in milliseconds.
		WrTime = WrTime / 1000 * 1000;
		manager.setWriteFileStartTime(WrTime);
	}

	/**
	 * The first call reads the manager's last-write time and caches it. If that time is 0, the
	 * current time is used and the flag is cleared, so the next call asks the manager again.
	 * Example: a first call gets 0 and caches now; a second call gets T and caches T. With
	 * isLastWr true, the method returns the cached start and also gives it to the manager;
	 * otherwise it returns the manager's latest value.
	 */
	long getLastWriteDateTime(boolean isLastWr) {
		if (!getFirstWriteTime) {
			getFirstWriteTime = true;

			firstWriteTime = manager.getLastWrDateTime();
			if (firstWriteTime == 0) {
				firstWriteTime = System.currentTimeMillis();
				getFirstWriteTime = false;
			}
		}

		long WrTime;
		if (isLastWr) {
			WrTime = firstWriteTime; // start time
			manager.setFirstWrDateTimeFromAppStart(WrTime);
		} else {
			WrTime = manager.getLastWrDateTime();
		}
		return WrTime;
	}

	public void setDisplayMetrics(DisplayMetrics dm) {
		displayMetrics = dm;
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public void chkPreWriteStatus() {
		try {
			manager.chkPreWriteStatus();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Needs MainMenu.runningActivity to be set. Toast.makeText must run on a thread that has a
	 * Looper.
	 */
	public void showNewFileToast() {
		String newdatastr = MainMenu.runningActivity.getResources()
				.getString(R.string.newData_In);

		Toast.makeText(MainMenu.runningActivity, newdatastr, Toast.LENGTH_LONG).show();
	}

	/**
	 * The start time is recorded before the load is requested.
	 */
	public void getNewFile() {
		sdCard.getLastWriteDateTime(true);
		sdCard.loadNewReceiveFile();
	}

	public boolean compareDirectory(FsDirectory fDir1, FsDirectory fDir2) {
		return manager.compareDirectory(fDir1, fDir2);
	}

	@Override
	public void onNoReceivePacket() {
		DXTdebug.debug_autoConnect("Running");
		// Each device handler gets what 0 with no payload.
		for (Handler handler : devHandlers) {
			DXTdebug.debug_autoConnect("Running1");
			try {
				Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean getRootDirectoryReady() {
		return manager.getRootDirectoryReady();
	}

	public long getReceiveJpegFrames() {
		return manager.getReceiveJpegFrames();
	}
	
	public long getIncompleteJpegFrames() {
		return manager.getIncompleteJpegFrames();
	}

	public void startLiveView() {
		manager.startLiveView();
	}

	public void stopLiveView() {
		manager.stopLiveView();
	}

	public void swapDayNight() {
		manager.swapDayNight();
	}

	// **** liveview setting ****//

	@Override
	public void onQueryDeviceParameter(ArrayList<ElemIdInfo> elemInf) {
		// what 0 carries the parameter list in msg.obj. onSetDeviceParameter uses what 1 for the
		// same handlers.
		for (Handler handler : deviceParameterInfHandlers) {
			Message msg = handler.obtainMessage(0, elemInf);
			handler.sendMessage(msg);
		}
	}

	void addDeviceParameterInfHandler(Handler handler) {
		DXTdebug.debug_JpegSize("setDeviceParameterInfHandler , handler : "
				+ handler);
		deviceParameterInfHandlers.add(handler);
	}

	void removeDeviceParameterInfHandler(Handler handler) {
		DXTdebug.debug_JpegSize("removeDeviceParameterInfHandler , handler : "
				+ handler);
		deviceParameterInfHandlers.remove(handler);
	}

	@Override
	public void onSetDeviceParameter(boolean isError, int elemID) {
		DXTdebug.debug_JpegSize("Running onSetDeviceParameter , deviceParameterInfHandler : " + deviceParameterInfHandler);
		// The error flag goes in arg1 as 1 or 0, and the element id in arg2.
		for (Handler handler : deviceParameterInfHandlers) {
			Message msg = handler.obtainMessage(1, isError ? 1 : 0, elemID);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onSetDeviceParameter(boolean isError) {

	}

	@Override
	public void onReceiveNewBmp(MjpegInfo bmp) {
		// what 0 carries a frame for the single live-view handler; frames are dropped when no
		// handler is set.
		if (liveViewHandler != null) {
			Message msg = liveViewHandler.obtainMessage(0, bmp);
			liveViewHandler.sendMessage(msg);
		}
	}

	/**
	 * Replaces any earlier live-view handler; removeLiveViewHandler clears the slot whatever
	 * handler it is given.
	 */
	void setLiveViewHandler(Handler liveViewHandler) {
		this.liveViewHandler = liveViewHandler;
	}

	void removeLiveViewHandler(Handler liveViewHandler) {
		this.liveViewHandler = null;
	}

	@Override
	public void onLiveViewStatus(boolean isError) {
		if (liveViewHandler != null) {
			// Both status callbacks use what 1. This one puts a Boolean in msg.obj, while the WSDV
			// variant uses arg1 and arg2 with a null obj, so handlers must check which fields are
			// filled.
			Message msg = liveViewHandler.obtainMessage(1, isError);
			liveViewHandler.sendMessage(msg);
		}
	}

	@Override
	public void onLiveViewStatusForWSDV(boolean isError, int status) {
		if (liveViewHandler != null) {
			Message msg = liveViewHandler.obtainMessage(1, isError ? 1 : 0,
					status);
			liveViewHandler.sendMessage(msg);
		}
	}

	public void setAppConnect(boolean con) {
		manager.setAppConnect(con);
	}

	public ArrayList<ElemIdInfo> getWcvrParameterInfo() {
		return manager.getWcvrParameterInfo();
	}

	public void swapDisplayDateTime() {
		manager.swapDisplayDateTime();
	}

	public void swapMotionDetect() {
		manager.swapMotionDetect();
	}

	public void swapAudioRec() {
		manager.swapAudioRec();
	}

	public void swapSequence() {
		manager.swapSequence();
	}

	public void setResolution(int resolution) {
		manager.setResolution(resolution);
	}

	public void setCyclingRec(int cyclingRec) {
		manager.setCyclingRec(cyclingRec);
	}

	public void setAutoTrunOffPwr(int autoTrunOffPwr) {
		manager.setAutoTrunOffPwr(autoTrunOffPwr);
	}

	public void setFreq(int freq) {
		manager.setFreq(freq);
	}

	public void setEvValue(int evValue) {
		manager.setEvValue(evValue);
	}

	public void setImageResolution(int resolution) {
		manager.setImageResolution(resolution);
	}

	public void setImageQuality(int imageQuality) {
		manager.setImageQuality(imageQuality);
	}

	public void setSharpness(int sharpness) {
		manager.setSharpness(sharpness);
	}

	public void setWhiteBalance(int whiteBalance) {
		manager.setWhiteBalance(whiteBalance);
	}

	public void setISO(int ISO) {
		manager.setISO(ISO);
	}

	public void getWcvrCurrentTime() {
		manager.queryWcvrCurrentTime();
	}

	public void startRecMode() {
		manager.startRecMode();
	}

	public void stopRecMode() {
		manager.stopRecMode();
	}

	public void shoot() {
		manager.shoot();
	}

	public void setNewWcvrDateTime(DateTimeInfo newDateTimeInf) {
		manager.setNewWcvrDateTime(newDateTimeInf);
	}

	public void setCompareDirectory(FsDirectory fMyDcimDir) {
		manager.setCompareDirectory(fMyDcimDir);
	}

	public void setDeviceFound(boolean isDevFound) {
		deviceFound = isDevFound;
	}

	/**
	 * Returns false whenever the card is not connected, whatever was last set.
	 */
	public boolean getDeviceFound() {
		if (!isCardConnected()) {
			return false;
		} else
			return deviceFound;
	}

	public void setSSID(String SSID) {
		ssid = SSID;
	}

	public String getSSID() {
		return ssid;
	}

	void addDevRdyHandler(Handler h) {
		devRdyHandlers.add(h);
	}

	void removeDevRdyHandler(Handler h) {
		devRdyHandlers.remove(h);
	}

	/**
	 * The connection status is the what-code itself, so handlers switch on it directly.
	 */
	@Override
	public void onDeviceReady(int connectionStatus) {
		// A copy: a handler's screen may remove it as soon as its message is handled.
		for (Handler handler : new ArrayList<Handler>(devRdyHandlers)) {
			DXTdebug.debug_brian(handler);
			try {
				Message msg = handler.obtainMessage(connectionStatus);
				handler.sendMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void getFileSystem() {
		manager.startGetFileSystem();
	}

	void addCardStatusHandler(Handler handler) {
		cardStatusHandlers.add(handler);
	}

	void removeCardStatusHandler(Handler handler) {
		cardStatusHandlers.remove(handler);
	}

	void addBatteryStatusHandlers(Handler handler) {
		BatteryStatusHandlers.add(handler);
	}

	

	public void loadAviJpg(FsDirectoryEntry file) {
		manager.loadAviJpg(file);
	}

	public void removeAviJpg() {
		manager.removeAviJpg();

	}

	public void playMjpeg(FsDirectoryEntry entry, int playStartFrame, int playFps,
			int scaleSize, boolean audioPlay) {
		manager.playMjpeg(entry, playStartFrame, playFps, scaleSize, audioPlay);

	}

	public void changeMjpeg(int gotoPos) {
		manager.changeMjpeg(gotoPos);
	}

	public void stopMjpeg() {
		manager.stopMjpeg();
	}

	public int getMjpgTotalFrame() {
		return manager.getMjpgTotalFrame();
	}

	public int getMjpgFramePerSec() {
		return manager.getMjpgFramePerSec();
	}

	public int getMjpgWidth() {
		return manager.getMjpgWidth();
	}

	public int getMjpgHeight() {
		return manager.getMjpgHeight();
	}

	/**
	 * Single slot read by onMjpegPlayStatus; status events that arrive while it is null are
	 * dropped.
	 */
	void setmjpgPlayHandler(Handler handler) {
		mjpgPlayHandler = handler;
	}
	
	void removemjpgPlayHandler(Handler handler) {
		mjpgPlayHandler = null;
	}

	/**
	 * Each card status handler gets what 1 when capacity is OK and what 0 when it is not.
	 */
	@Override
	public void onCardCapacityStatus(boolean isOK) {
		for (Handler handler : cardStatusHandlers) {
			try {
				Message msg = handler.obtainMessage(isOK ? 1 : 0);
				handler.sendMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setCardStatus(boolean enough) {
		cardStatus = enough;
	}

	public boolean getCardStatus() {
		return cardStatus;
	}

	/**
	 * The battery level is sent as the what-code.
	 */
	@Override
	public void onBatteryChange(int battery_level) {
		for (Handler handler : BatteryStatusHandlers) {
			try {
				Message msg = handler.obtainMessage(battery_level);
				handler.sendMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setWifiButton(final int button) {
		manager.setWifiButton(button);

	}

	public void setFormat() {
		manager.setFormat();
	}

	/**
	 * getWcvrParameterInfo must return a non-null list. If no ID_FORMAT entry is found, the result
	 * is false and a new query is sent, the same as when the low value is not 1, so callers can
	 * poll this method until it returns true.
	 */
	public boolean getFormatDone() {
		boolean flag_format = false;
		ArrayList<ElemIdInfo> elemidInf = getWcvrParameterInfo();
		for (ElemIdInfo idinf : elemidInf)
			// Find format bit.
			if (idinf.getId() == WiFiSDConfiguration.ID_FORMAT) {
				if (idinf.getLoValue() == 1)
					flag_format = true;
				else
					flag_format = false;
				break;
			}
		if (!flag_format) // format not finished, query it again.
		{
			queryFormatDone();
		}
		return flag_format;
	}

	public void queryFormatDone() {
		manager.queryFormat();
	}
	
	public void getNewDirectory() {
		manager.getNewDirectory();
	}

	public void clearBuffer() {
		manager.clearBuffer();
	}

	/**
	 * The manager's status code is passed through as the what-code, with the preview info in
	 * msg.obj.
	 */
	@Override
	public void onMjpegPlayStatus(int msg, MjpegPreviewInfo previewInfo) {
		if (mjpgPlayHandler != null) {
			Message msgM = mjpgPlayHandler
					.obtainMessage(msg, previewInfo);
			mjpgPlayHandler.sendMessage(msgM);
		}
	}

	/**
	 * Each file handler gets FILE_MSG_LOADING_THUMB with no payload.
	 */
	@Override
	public void onFileLoadingThumb() {
		for (Handler handler : fileHandlers) {
			Message msg = handler.obtainMessage(FILE_MSG_LOADING_THUMB);
			handler.sendMessage(msg);
		}
	}	
}
