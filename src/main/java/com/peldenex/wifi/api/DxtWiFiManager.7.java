package com.peldenex.wifi.api;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.peldenex.wifi.protocol.DXTPacket;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.GetCardInfoPacket;
import com.peldenex.wifi.protocol.PasswordTypePacket;
import com.peldenex.wifi.protocol.ReadDataPacket;
import com.peldenex.wifi.protocol.WiFiOPModeChangedPacket;
import com.peldenex.wifi.protocol.WriteDataStartPacket;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
                                    UDPReceiver.DvQueryPacketListener {

    private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();

    public DxtWiFiDevice device;
    private static String[] SUPPORTED_IMAGE_TYPE = {"JPG", "BMP", "PNG", "RAW"};
    public static int UDP_SERVER_PORT;
    private DatagramSocket sender;

    /**
     * These fields are static, so their state is shared by every instance of the manager.
     */
    private static ReadDataPacket readDataPacket;
    private static DataPacket[] receivedPackets;
    private static long wrFileStartTime = 0;
    private static AtomicInteger retryCount = new AtomicInteger(0);
    private static AtomicBoolean dataSending = new AtomicBoolean(false);
    private static AtomicInteger readDataTimerTick = new AtomicInteger(0);
    private static AtomicBoolean newDataInSDCard = new AtomicBoolean(false);
    private static final Lock lock = new ReentrantLock();
    private static final Condition writeStartCondition = lock.newCondition();
    private static boolean readyToStartWriting = false;
    private static AtomicBoolean getDataSending = new AtomicBoolean(false);
    private static HashMap<Long, ByteBuffer> dataMap = new HashMap<Long, ByteBuffer>();
    private static DxtWiFiManager wifiSDManager;
    private static boolean exFatRootDone = false;

    void sendReadDataPacket() {
        dataSending.set(true);
        readDataTimerTick.set(0);
        // One DataPacket slot per section, rounded up. For example, 100 sectors with a section
        // size of 32 gives 4 slots.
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

    void resendReadDataPacket() {
        DXTdebug.debug_read("DXT: resendReadDataPacket: " + readDataPacket.getTransferID());
        readDataPacket.printPacket(true);
        dataSending.set(true);
        readDataTimerTick.set(0);
        sendPacket(readDataPacket);
    }

    void sendPacket(DXTPacket packet) {
        // Without a device the packet is dropped silently. Send errors are logged, never thrown.
        if (device == null)
            return;
        try {
            packet.printPacket(false);
            DatagramPacket udpPacket = new DatagramPacket(packet.getByteArray(), packet.getLength(), device.getIP(),
                UDP_SERVER_PORT);
            sender.send(udpPacket);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }

    public String getMyIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan") || intf.getName().contains("eth")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Address length 4 keeps only IPv4. The first match on an interface whose
                        // name contains "wlan" or "eth" wins.
                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4) ) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) { }
        return null;
    }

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

    private static InetAddress getBroadcast(InetAddress myIp) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(myIp);
            List<InterfaceAddress> address = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress inetAddress : address) {
                // IPv6 interface addresses have no broadcast, so the first address that has one is
                // returned.
                if (inetAddress.getBroadcast() == null)
                    continue;
                InetAddress iAddr = inetAddress.getBroadcast();
                return iAddr;
            }
        } catch (SocketException e) { }
        return null;
    }

    InetAddress getBroadcastAddress() throws IOException {
        InetAddress ip = getWifiApIpAddress();
        InetAddress broadcastAddress = null;
        if (ip != null)
            broadcastAddress = getBroadcast(ip);
        return broadcastAddress;
    }

    void getCardInfo() {
        try {
            // Card discovery is a broadcast on the local Wi-Fi network. Nothing is sent when no
            // broadcast address is found.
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


    private Bitmap buildThumbImage(FsDirectoryEntry file, ByteArrayOutputStream bmpThumb, int width, int height) throws IOException {
        byte[] thumbBuffer = bmpThumb.toByteArray();
        Bitmap bitmap = null;
        // A buffer without a JPEG start marker from index 2 on yields null.
        if (ImageHelper.searchFFD8(thumbBuffer, 2) < 0) {
            DXTdebug.debug_read("DXT: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");
        } else {
            int imageBufIdx = thumbBuffer.length;

            // Sector count assumes 512-byte sectors, rounded up.
            int totalSectors = (int) Math.ceil(file.getFile().getLength()/512.0);
            int thumbnailStart = 0, thumbnailLength = 0;
            int exifAddr = ImageHelper.searchJFIF(thumbBuffer);

            if (exifAddr > 0) {
                // Only the last sector of the file is searched for the end marker. Files above
                // 512K + 512 bytes give no thumbnail. For example, a 1000-byte file has 2 sectors,
                // so the search starts at 512.
                if ( ((totalSectors-1)*512) > (512*1024)) {//512K
                    DXTdebug.debug_newdataIn("DXT: JFIF 無縮圖");
                    return null;
                }
                thumbnailStart = 0;
                exifAddr = ((totalSectors-1)*512);
                thumbnailLength = ImageHelper.searchFFD9(thumbBuffer, exifAddr, thumbBuffer.length-2);
                if (thumbnailLength > 0) {
                    // Adds 2 so the copied bytes include the two-byte FFD9 end marker itself.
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
                        // Reads only the low two bytes of the 4-byte IFD0 offset in Intel
                        // (little-endian) order, then makes it absolute by adding the TIFF header
                        // position, since EXIF offsets are relative to that header.
                        zeroIFDStart = (thumbBuffer[tiffOffset + 4 + 0] & 0xFF) | ((thumbBuffer[tiffOffset + 4 + 1] & 0xFF) << 8);
                        zeroIFDStart += tiffOffset;
                        if (zeroIFDStart + 1 >= imageBufIdx){
                            return null;
                        }

                        zeroIFDCnt = (thumbBuffer[zeroIFDStart + 0] & 0xFF) | ((thumbBuffer[zeroIFDStart + 1] & 0xFF) << 8);

                        // Each IFD entry is 12 bytes, after a 2-byte count. The 4 bytes that
                        // follow the entries point to IFD1, which holds the thumbnail tags. For
                        // example, IFD0 at 100 with 10 entries puts that pointer at 100 + 2 + 120
                        // = 222..225.
                        zeroIFDLen = zeroIFDCnt*12;
                        
                        zeroIFDLen += (zeroIFDStart+2);
                        if (zeroIFDLen+3 >= imageBufIdx){
                            return null;
                        }

                        //~ First IFD Address
                        firstIFDStart = (thumbBuffer[zeroIFDLen+0] & 0xFF) | ((thumbBuffer[zeroIFDLen+1] & 0xFF) << 8);
                        firstIFDStart |= ((thumbBuffer[zeroIFDLen+2] & 0xFF) << 16) | ((thumbBuffer[zeroIFDLen+3] & 0xFF) << 24);
                        // A zero next-IFD pointer means there is no IFD1, so there is no embedded
                        // thumbnail.
                        if (firstIFDStart == 0){
                            return null;
                        }

                        firstIFDStart += tiffOffset;
                        // A top byte of 0x80 or more makes the 32-bit value negative, so the < 0
                        // test rejects it along with offsets past the buffer.
                        if (firstIFDStart < 0 || firstIFDStart+1 >= imageBufIdx){
                            return null;
                        }
                        firstIFDCnt = (thumbBuffer[firstIFDStart+0] & 0xFF) | ((thumbBuffer[firstIFDStart+1] & 0xFF) << 8);

                        if (firstIFDStart+2+firstIFDCnt*12 > imageBufIdx){
                            return null;
                        }
                        //~ Find thumbnail start and length
                        cntIFDTemp=0;
                        // Walks at most firstIFDCnt entries and stops before an entry would run
                        // past the buffer. The loop breaks on the length tag, so the offset is
                        // only picked up when its entry comes earlier. TIFF keeps tags in
                        // ascending order, which puts 0x0201 before 0x0202.
                        for (int i=firstIFDStart+2; i+11<imageBufIdx ;i += 12){
                            // Tag bytes 0x01,0x02 in little-endian read as 0x0201. The tag value
                            // sits in bytes 8..11 of the entry.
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

                        if (tiffOffset > 0) { //Motorola Order
                            if (tiffOffset + 6 + 1 >= imageBufIdx){
                                return null;
                            }
                            // Motorola (big-endian) order: bytes 6 and 7 are the low two bytes of
                            // the same 4-byte IFD0 offset, so the high byte comes first.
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
                                // Same tags in big-endian, so byte 0 holds the high half of the
                                // tag and byte 8 the high byte of the value.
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
            // The bounds test subtracts the length from the buffer size instead of adding it to
            // the start, so a huge tag value cannot overflow int and slip past. Start and length
            // stay 0 when neither thumbnail tag was found.
            if (thumbnailStart < 0 || thumbnailLength < 0 || thumbnailStart > thumbBuffer.length - thumbnailLength)
                return null;
            thumbStream.write(thumbBuffer, thumbnailStart, thumbnailLength);
            bitmap = BitmapFactory.decodeByteArray(thumbStream.toByteArray(), 0, thumbStream.size());
        }
        return bitmap;
    }

    public static boolean isSupportedImageType( String filename){
        // With no dot, pos is -1 and the whole name is compared. Matching ignores case, so
        // "photo.jpg" matches "JPG".
        int pos = filename.lastIndexOf('.');
        String extension = filename.substring(pos + 1);

        for (int i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
            if (extension.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
                return true;
            }
        }
        return false;
    }

    public void doUpdateFileSystem() {
        // Skips when a refresh is already running or no new card data has been flagged. Both flags
        // are cleared afterwards even if the refresh threw.
        if (getDataSending.get()|| newDataInSDCard.get() == false)
            return;
        synchronized (newDataInSDCard) {
            getDataSending.set(true);
            try {
                dataMap.clear();
                // Only non-exFAT filesystems are reset before the root is re-read.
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
                        exFatRootDone = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
            // 1000 ticks of 100 ms give a 100-second upper bound on the wait for the root-listing
            // thread.
            int wait = 1000; //100 seconds
            // exFatRootDone is static and is not cleared here, so once one listing has finished,
            // later calls skip the wait.
            while (exFatRootDone == false && --wait > 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs whether or not the background listing finished within the wait.
            directory = device.fs.getRoot();
        }else if (device.fs != null) {
            directory = device.fs.getRoot();
        }
        return directory;
    }

    public FsDirectoryEntry addDirectory(FsDirectory directory, String subdir) throws IOException {
        // Returns null when there is no device or filesystem.
        return device != null && device.fs != null?directory.addDirectory(subdir):null;
    }

    public FsDirectoryEntry addFile(FsDirectory directory, String filename) throws IOException {
        return device != null && device.fs != null?directory.addFile(filename):null;
    }

    /**
     * Returns true as soon as the write thread starts. Success and failure reach callers only
     * through listener callbacks.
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
                        // A message starting with "FAT Full" is reported to listeners as error
                        // code 1, "Disk Full". Other IO errors are only logged.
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

    public static boolean writeSDStart() {
        // Dereferences the static wifiSDManager, which must be assigned before this is called.
        DxtWiFiDevice device = wifiSDManager.device;
        // Writing is refused when there is no device or filesystem, and for exFAT cards.
        if (device == null || device.fs == null || device.isExFat) {
            return false;
        }

        // Once the flag is true, later calls return at once without sending another start packet.
        if (readyToStartWriting) {
            return true;
        }

        // The lock must be held to await on writeStartCondition. Every return path below releases
        // it.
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
            // Returns on a signal or after 10 seconds. The result is the flag as it stands then,
            // so a timeout with no change returns false.
            writeStartCondition.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        lock.unlock();
        return readyToStartWriting;
    }

    public void setWriteFileStartTime(long wrTime) {
        wrFileStartTime = wrTime;
    }

}
