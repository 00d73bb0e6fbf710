/*
 * Represents one Wi-Fi storage device. It holds connection details set by callers (IP, MAC,
 * firmware, interface and mode flags) and exposes the card as a BlockDevice whose reads and writes
 * are forwarded to static DxtWiFiManager methods. constructFileSystem builds a FileSystem over
 * this device through FileSystemFactory, which reads back through read(); a successful build sets
 * rootDirectoryReady. getSize and the readTo range check are 0-based until setCapacity is called.
 * After close, every BlockDevice method except close, isClosed and isReadOnly throws
 * IllegalStateException.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FileSystemFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * BlockDevice whose reads and writes go through DxtWiFiManager. Capacity is counted in sectors of
 * sectorSize bytes, not in bytes.
 */
public class DxtWiFiDevice implements BlockDevice{

    /**
     * Default sector size in bytes.
     */
    public static final int DEFAULT_SECTOR_SIZE = 512;

    /**
     * Error codes with matching messages; the filesystem and unformatted codes share the same
     * message text.
     */
    public static final int DEVICE_READ_DATA_ERROR = 100;
    public static final int DEVICE_FILESYSTEM_ERROR = 101;
    public static final int DEVICE_UNFORMATTED_ERROR= 102;
    public static final String DEVICE_READ_DATA_ERROR_MSG = "error on reading SD data";
    public static final String DEVICE_FILESYSTEM_ERROR_MSG = "unformated SD card";
    public static final String DEVICE_UNFORMATTED_ERROR_MSG = "unformated SD card";

    // default major version is 4
    private int majorVersion = 4;
    private String ip;
    private String macAddress;
    private String firmwareVersion;
    private String subVersion;
    private String deviceInterface;
    private boolean isAPMode = true;
    private boolean isFragmentMode = false;
    /**
     * Set once the FSI query step has run, so later constructFileSystem calls on this instance
     * skip that step.
     */
    private boolean loadFsiInfo = false;
    private long capacity;
    private int sectorSize = DEFAULT_SECTOR_SIZE;
    private boolean rootDirectoryReady = false;
    /**
     * Public 1024-byte buffer; nothing in this class reads or fills it.
     */
    public ByteBuffer bpb = ByteBuffer.allocate(0x0400);
    public FileSystem fs;
    public DxtWiFiFileSystem fileSystem = new DxtWiFiFileSystem();
    public boolean isExFat;
    int bpbLBA;

    private boolean closed;

    public DxtWiFiDevice(){
    }

    public void setIP(String IP) {
        this.ip = IP;
    }
    public String getIPString() {
        return this.ip;
    }

    /**
     * Resolves the stored string on each call; any resolution failure is printed, and the method
     * returns null instead of throwing.
     */
    public InetAddress getIP() {
        InetAddress result;

        try {
            result = InetAddress.getByName(this.ip);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public boolean getRootDirectoryReady(){
        return rootDirectoryReady;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public String getSubVersion() {
        return this.subVersion;
    }

    public void setAPMode(boolean isAP) {
        this.isAPMode = isAP;
    }

    public boolean getAPMode() {
        return this.isAPMode;
    }
    public void setFragmentMode(boolean isFragment){
        this.isFragmentMode = isFragment;
    }
    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public void setDeviceInterface(String deviceInterface) {
        this.deviceInterface = deviceInterface;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getCapacity() {
        return this.capacity;
    }

    /**
     * Returns 2 for interface "SD" or "CF" and 1 otherwise; calling it before setDeviceInterface
     * throws NullPointerException.
     */
    public int getWiFiVersion() {
        if ((deviceInterface.equals("SD")) || (deviceInterface.equals("CF"))) {
            return 2;
        } else {
            return 1;
        }
    }

    public void printInfo() {
        DXTdebug.debug_trace("*********************************");
        DXTdebug.debug_trace("Device:");
        DXTdebug.debug_trace("  ip=" + this.ip);
        DXTdebug.debug_trace("  mac=" + this.macAddress);
        DXTdebug.debug_trace("  interface=" + this.deviceInterface);
        DXTdebug.debug_trace("  firmware version=" + this.firmwareVersion);
        DXTdebug.debug_trace("  capacity=" + this.capacity + " (0x" + Long.toHexString(this.capacity) + ")");
        DXTdebug.debug_trace("  apMode=" + this.isAPMode);
        DXTdebug.debug_trace("*********************************");
    }

    @Override
    public long getSize() {
        checkClosed();
        // Converts sectors to bytes; for example, 16777216 sectors of 512 bytes give 8589934592
        // bytes (8 GiB).
        return capacity * sectorSize;
    }

    @Override
    public void read(long devOffset, ByteBuffer dest) throws IOException {
        checkClosed();

        // The range check applies only once fs exists, so reads made while
        // FileSystemFactory.create runs go through unchecked; it tests the start offset only.
        if ((fs != null) && (devOffset > getSize())) {
            throw new IllegalArgumentException();
        }
        
        DxtWiFiManager.readData(devOffset, dest);
    }

    @Override
    public void readTo(OutputStream out, long devOffset, long length) throws IOException {
        checkClosed();
        // Checks the end of the requested range; with a size of 1024, offset 1000 and length 100
        // reach 1100 and throw IllegalArgumentException.
        if ((devOffset + length) > getSize()) {
            throw new IllegalArgumentException();
        }
     
        DxtWiFiManager.readDataTo(this, out, devOffset, length);
    }

    @Override
    public void write(long devOffset, ByteBuffer src) throws IOException {
        checkClosed();
        DxtWiFiManager.writeData(devOffset, src);
    }

    @Override
    public void flush() throws IOException {
        // Nothing is buffered here, so flush only enforces the closed check.
        checkClosed();
    }

    @Override
    public boolean isReadOnly() {
        // Always false, so constructFileSystem asks FileSystemFactory for a writable file system.
        return false;
    }

    @Override
    public int getSectorSize() {
        checkClosed();
        return sectorSize;
    }

    @Override
    public void close() throws IOException {
        // Only marks the device closed; no DxtWiFiManager call is made.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private void checkClosed() {
        if (closed) {
            throw new IllegalStateException("device already closed");
        }
    }

    /**
     * Needs constructFileSystem to have set fs first; otherwise fs.reset() throws
     * NullPointerException.
     */
    void resetFileSystem() throws IOException{
        DXTdebug.debug_trace("running...");
        fs.reset();
    }

    public void constructFileSystem() throws IOException {
        DXTdebug.debug_trace("KTC: constructFileSystem start!");
        try {
            fs = FileSystemFactory.create(this, isReadOnly());

            if(!loadFsiInfo){
                DXTdebug.debug_newdataIn("Get FSI Info");
                // Only sport-camera mode fetches the free-cluster count and the next free cluster;
                // loadFsiInfo is set in either mode, so the step runs at most once per instance.
                if(DxtWiFiManager.getLibMode()==DxtWiFiManager.LIB_MODE_SPORT_CAM)
                {
                    fs.getFreeClusterCnt();
                    fs.getNextFreeCluster();
                }
                loadFsiInfo=true;
                DXTdebug.debug_newdataIn("Get FSI Info Done");
            }

            rootDirectoryReady = true;
        } catch(Exception e) {
            DXTdebug.debug_exception("KTC: constructFileSystem failed!");
        }
        DXTdebug.debug_trace("KTC: constructFileSystem completed!");
    }
    public int getSectionSize(){
        // Returns 14 in fragment mode and 2 otherwise, following the flag set by setFragmentMode.
        return isFragmentMode ? 14 : 2;
    }
    public boolean isFragmentMode(){
        return isFragmentMode;
    }
}
