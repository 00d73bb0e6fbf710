package com.peldenex.wifi.api;
import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class  DxtWiFiManager
        implements
        InfoPacketListener,
        DataPacketListener,
        NewDataInCardPacketListener,UDPReceiver.WiFiInfoPacketListener,
        UDPReceiver.PasswordTypePacketListener,
        UDPReceiver.WiFiOPModeChangedPacketListener,
        UDPReceiver.WriteDataListener,UDPReceiver.AnyPacketListener,UDPReceiver.DvDataPacketListener,
        UDPReceiver.DvSetPacketListener,UDPReceiver.DvQueryPacketListener
{

    private static final Lock lock = new ReentrantLock();
    private static final Condition chkPreWriteStatusCondition = lock.newCondition();

    private static DxtWiFiManager wifiSDManager;
    private Timer timer;
    private UDPReceiver receiver;
    /**
     * Also used as the monitor for wait/notify between writeFileTo and the thumbnail task.
     */
    private static AtomicBoolean getDataSending = new AtomicBoolean(false);
    private static AtomicBoolean gettingImage = new AtomicBoolean(false);
    private static FsDirectoryEntry loadingFile = null;
    private static int fileOutputIndex = 0;
    private static AtomicBoolean fileLoadingAborted = new AtomicBoolean(false);
    /**
     * Shared by every instance; clearBuffer empties it before each file-system scan.
     */
    private static HashMap<Long, ByteBuffer> dataMap = new HashMap<Long, ByteBuffer>();

    public DxtWiFiDevice device;
    private ArrayList<UDPReceiver> receivers = new ArrayList<UDPReceiver>();
    private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();
    private ArrayList<DxtWiFiFileEventListener> fileEventListeners = new ArrayList<DxtWiFiFileEventListener>();
    private ArrayList<HashMap<String, Object>> waitingFiles = new ArrayList<HashMap<String, Object>>();
    private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
    private ArrayList<FsDirectoryEntry> waitingThumbnails = new ArrayList<FsDirectoryEntry>();
    private ArrayList<String> oldImages = new ArrayList<String>();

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
        if (getDataSending.get() == false) {
            synchronized (waitingEntries) {
                if (waitingEntries.size() > 0) {
                    getDataSending.set(true);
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
                                // The head entry is removed only after every listener returns, so
                                // it stays first in the queue during the callbacks.
                                waitingEntries.remove(0);
                                getDataSending.set(false);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // The queue may already be empty here, hence the size check before
                                // removing.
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
                                // RAW files get no thumbnail here but are still removed from the
                                // queue below.
                                if (ReadRAW.isSupportedRAWType(imageFile.getName()) == false) {
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    int sectors = 0;

                                    boolean b_first_time = true;
                                    // Rounds the length up to whole 512-byte sectors, e.g. 1000
                                    // bytes gives 2 sectors.
                                    int thumb_remains = (int) Math.ceil((float) imageFile.getFile().getLength() / 512.0);
                                    int remains = thumb_remains;
                                    int offset = 0;
                                    Bitmap bmp = null;
                                    // Stops after 0x80000 bytes (512 KiB) even if no thumbnail
                                    // decoded yet, so a file with no decodable prefix is never
                                    // read in full.
                                    while (remains > 0 && offset < 0x80000) {
                                        if (b_first_time) {
                                            b_first_time = false;
                                            // The first read is small: 24 sectors (12 KiB) when
                                            // fileSystem is set, else 64 (32 KiB). Later reads
                                            // take two clusters, e.g. 64 sectors per cluster gives
                                            // 128 sectors, or 64 KiB.
                                            sectors = Math.min(remains, device.fileSystem != null ? 24 : 64);
                                        } else {
                                            sectors = Math.min(remains, device.fileSystem != null ? device.fileSystem.sectorsPerCluster * 2 : 64);
                                        }
                                        ByteBuffer buffer = ByteBuffer.allocate(sectors * 512);
                                        imageFile.getFile().read(offset, buffer);
                                        buffer.rewind();
                                        // out keeps every chunk read so far, so each decode
                                        // attempt below sees the whole prefix from the start of
                                        // the file, not just the newest chunk.
                                        out.write(buffer.array());
                                        // A decode failure counts as "not enough data yet" and the
                                        // loop reads the next chunk.
                                        try {
                                            bmp = buildThumbImage(imageFile, out, 80, 80);
                                        } catch (Exception ie) {
                                        }
                                        if (bmp != null) {
                                            break;
                                        }

                                        remains = remains - sectors;
                                        offset = offset + (sectors * 512);

                                        // writeFileTo sets this flag to take over the busy flag.
                                        // It is cleared here once seen, and the partial result is
                                        // still passed on if a bitmap was already built.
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

                            // Wakes writeFileTo, which waits on this monitor for up to 3 s. The
                            // directory task does not notify, so a writer waiting on it sleeps the
                            // full timeout.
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


    public void loadFile(FsDirectoryEntry file) throws IOException {
        loadFile(file, 0);
    }

    public void writeFileTo(OutputStream out, FsDirectoryEntry file,final long startPosition, long length) throws IOException {

        // getDataSending is one busy flag shared by directory, thumbnail, file and search jobs.
        // When busy, this asks the running job to abort, waits up to 3000 ms, then checks again
        // and gives up with an IOException.
        if (getDataSending.get() == true) {
            fileLoadingAborted.set(true);
            synchronized (getDataSending) {
                try {
                    getDataSending.wait(3000);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
            if (getDataSending.get() == true) {
                throw new IOException("busy, getDataSending = true");
            }
        }

        // Clears any abort request still pending so the next thumbnail job is not cut short.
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
                // For RAW files only the first 0x40000 bytes (256 KiB) from startPosition are
                // scanned for an embedded JPEG, and length is ignored.
                ByteBuffer RAW_Buffer = ByteBuffer.allocate(0x040000);
                fsFile.read(startPosition, RAW_Buffer);
                ReadRAW raw = new ReadRAW(RAW_Buffer, fsFile);

                // A second 256 KiB read at ReadPosition, relative to startPosition, is made only
                // when the first buffer was not enough.
                if (raw.NeedReadData())
                {

                    long CiffReadPos = raw.ReadPosition;
                    ByteBuffer Ciff_Buffer = ByteBuffer.allocate(0x040000);
                    fsFile.read(startPosition + CiffReadPos, Ciff_Buffer);
                    raw.set_ciff_buffer(CiffReadPos, Ciff_Buffer);
                }

                // If no JPEG is found nothing is written to out, yet listeners below still get
                // onFileLoaded.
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
            // loadingFile is passed to listeners before it is cleared below, so this must stay
            // ahead of the reset.
            listener.onFileLoaded(loadingFile, null, null);
        }
        getDataSending.set(false);
        loadingFile = null;
        fileOutputIndex = 0;
        gettingImage.set(false);
    }



    /**
     * Only queues the request; width and height of -1 and the start offset are stored under fixed
     * keys. A device with a fileSystem is required.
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


    public void closeDevice() {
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
        // Clears the static instance once the device and receivers are closed.
        wifiSDManager = null;
    }



    public void loadNewShotImage(final int width, final int height) {
        DXTdebug.debug_read("DXT: loadNewShotImage");
        if (device == null) {
            return;
        }
        Thread newDataTask = new Thread() {
            public void run() {
                // Polls every 100 ms with no time limit until the file system exists.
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
                // Locking on device.fs keeps the scanning tasks from walking the file system at
                // the same time.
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

    public void invokeShootAndViewFeature() {
        final Thread searchThread = new Thread() {
            public void run() {
                // Waits 29 sleeps of 100 ms (about 2.9 s) for the busy flag. If it is still set,
                // the search is skipped without notice.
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

                    // oldImages is rebuilt from scratch on each search.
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

    private void searchAllImages(FsDirectory directory) {
        for (FsDirectoryEntry entry : directory) {
            String filename = entry.getName();
            if (entry.isDirectory()) {
                // Skipping "." and ".." keeps the recursion from looping back on itself.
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
                    // The key is name plus length, e.g. "IMG_0001.JPG" of 2048 bytes gives
                    // "IMG_0001.JPG2048". If the length cannot be read, the bare name is added.
                    filename = filename + file.getLength();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                oldImages.add(filename);
            }
        }
    }

    public void clearBuffer(){
        dataMap.clear();
    }

    public void getFreeSpace() {
        clearBuffer();
        Thread getDataThread = new Thread() {
            public void run() {
                try {
                    // Non-exFAT file systems are reset before the root is read; exFAT keeps the
                    // current one. An IOException here still falls through to the null check.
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
                        // onDeviceReady(1) is sent even when the free-space query failed.
                        listener.onDeviceReady(1);
                    }
                }
            }
        };

        getDataThread.start();
    }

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

    // returns a directory below DCIM holding files, or this directory if it holds files itself
    private FsDirectory Load_DCIM_File(FsDirectory directory) {
        FsDirectory _dir = null;
        for (FsDirectoryEntry entry : directory) {
            String filename = entry.getName();
            if (entry.isDirectory()) {
                if (".".equals(filename) || "..".equals(filename)) {
                    continue;
                }
                try {
                    if ("DCIM".equals(filename)) {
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
                _dir = directory;
            }
        } return _dir;
    }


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
                        // Unlike getNewDirectory, a null result sends no callback at all.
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
                        // Listeners are called even when newDir is null.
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
     * Only the first entry of each directory is compared, by start cluster and by name ignoring
     * case.
     */
    public boolean compareDirectory(FsDirectory Dir1,FsDirectory Dir2)
    {
        // The two defaults differ (0 vs 1, "" vs "1"), so two empty directories never match.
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

}
