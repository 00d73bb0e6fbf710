/*
 * Declares the callbacks a client implements to hear about a device: discovery, readiness and
 * errors, parameter set and query results, battery level, SD card and file-system readiness,
 * live-view and MJPEG frames, authentication, Wi-Fi info and file writes. As an interface it fixes
 * no calling order or threading, and an implementer must supply every method.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.util.ArrayList;


public interface DxtWiFiEventListener {
	public void onDeviceFound(DxtWiFiDevice device);
	public void onDeviceReady(int errInfo);
	public void onDeviceError(int errType, String devName);
	/**
	 * Overload that adds an error id to the success flag; the one-argument form below carries the
	 * flag alone, and both must be implemented.
	 */
	public void onSetDeviceParameter(boolean isSuccess, int errid);
	public void onSetDeviceParameter(boolean isSuccess);
	public void onWiFiOPModeChanged();
	public void onQueryDeviceParameter(ArrayList<ElemIdInfo> paramlist);
	public void onBatteryChange(int rawLevel);
	public void onSDDataUpdated();
	public void onFileSystemConstructed(DxtWiFiFileSystem fs);
	public void onDirectoryReady(FsDirectoryEntry dir);
	public void onRootDirectoryReady(FsDirectory root);
	public void onCardCapacityStatus(boolean isOk);
	public void onReceiveNewBmp(MjpegInfo jpegInfo);
	public void onLiveViewStatus(boolean isSuccess);
	public void onLiveViewStatusForWSDV(boolean isSuccess, int dynamicPort);
	public void onAutehenticateResult(int isOk);

	public void onWiFiInfoReceived(WiFiInfo wiFiInfo);

	public void onFileWriteDone(FsFile file);
	public void onFileWriteError(int errno, String msg);
	public void onNoReceivePacket();
	public void onMjpegPlayStatus(int status, MjpegPreviewInfo ctrlInfo);
	public void onAddFileResult(FsDirectoryEntry entry);
}
