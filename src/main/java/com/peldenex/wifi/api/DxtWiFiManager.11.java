package com.peldenex.wifi.api;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import com.peldenex.wifi.protocol.DvDataPacket;
import com.peldenex.wifi.protocol.QueryWiFiInfoPacket;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DxtWiFiManager implements InfoPacketListener, DataPacketListener, NewDataInCardPacketListener, UDPReceiver.WiFiInfoPacketListener, UDPReceiver.PasswordTypePacketListener, UDPReceiver.WiFiOPModeChangedPacketListener, UDPReceiver.WriteDataListener, UDPReceiver.AnyPacketListener, UDPReceiver.DvDataPacketListener, UDPReceiver.DvSetPacketListener, UDPReceiver.DvQueryPacketListener {
    private static int libOperationMode;
    public static int UDP_CLIENT_PORT;
    private static DxtWiFiManager wifiSDManager;
    private static int transmitTimeout = 200;
    private static AtomicBoolean dataSending;
    private static AtomicInteger readDataTimerTick;
    private static AtomicBoolean getDataSending;
    private static AtomicBoolean fileLoadingAborted;
    public DxtWiFiDevice device;
    private static long tick;
    private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList();
    private ArrayList<DxtWiFiFileEventListener> fileEventListeners = new ArrayList();
    private ArrayList<FsDirectoryEntry> waitingAviJpgs = new ArrayList();
    private UDPReceiver receiver;
    private DatagramSocket sender;
    private boolean wifiInfoQuerying;
    private boolean wifiInfoReceived;
    private Handler mjpgPlayerHandler = null;
    private boolean mjpgPlaying;
    private boolean mjpgStopByUser;
    private int pollingCnt = 0;
    private MjpegCodec mjpgPlayer;
    private ArrayList<VideoFileListener> videoFileListeners = new ArrayList();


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
                if ((DxtWiFiManager.libOperationMode & 1) == 1) {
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
                        while (!DxtWiFiManager.this.wifiInfoReceived) {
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
                                listener.onDeviceError(100, "error on reading SD data");
                            }

                        }
                    }
                };
                infoCheck.start();
            }

        }

    }

    static class wsdPollingHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DxtWiFiManager.wifiSDManager.pollingCnt++;
                    DXTdebug.debug_autoConnect("No Receive, Cnt: " + DxtWiFiManager.wifiSDManager.pollingCnt);
                    break;
                case 1:
                    DXTdebug.debug_autoConnect("Receive, Cnt: " + DxtWiFiManager.wifiSDManager.pollingCnt);
                    DxtWiFiManager.wifiSDManager.pollingCnt = 0;
                    break;
                default:
                    break;
            }
        }
    }

    static class WcvrStateMachineTimeoutHandler extends Handler {
        public void handleMessage(Message msg) {
            if (DxtWiFiManager.wifiSDManager != null) {
                switch (msg.what) {
                    case 0:
                        DxtWiFiManager.wifiSDManager.setParameterTimeoutProcess();
                        break;
                    case 1:
                        DXTdebug.debug_brian("brian");
                        DxtWiFiManager.wifiSDManager.issueQueryParameterPacket();
                        break;
                    case 2:
                        DxtWiFiManager.wifiSDManager.issueSetParameterPacket();
                        break;
                    default:
                        break;
                }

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
    private class MjpgPlayInfo {
        FsDirectoryEntry entry;
        int playStartFrame;

        public MjpgPlayInfo(FsDirectoryEntry entry, int playStartFrame, int fps, int scaleSize, boolean audioPlay) {
            this.entry = entry;
            this.playStartFrame = playStartFrame;
        }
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
                        sectorPerClus = (int)Math.ceil((float)(entry.getFile().getLength() - (long)offset) / 512.0F);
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
                        entry.getFile().read((long)offset, aviBuffer);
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
                        fin.skip((long) (mjpgPlayer.riffAvi.listMovi.firstFrame.offset + 8));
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
        }
        catch (FileNotFoundException e) {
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


    public interface VideoFileListener {
        void onStreamingModeCallback(FsDirectoryEntry entry, boolean streamable);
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
