package com.peldenex.wifi.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.peldenex.wifi.protocol.DXTProtocolAbstraction;
import com.peldenex.wifi.protocol.DvDataPacket;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoPacket;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives packets through the UDPReceiver callbacks, reassembles video frames, and reports WiFi
 * info, battery changes and frames to the registered listeners.
 */
public class DxtWiFiManager
		implements InfoPacketListener,
		DataPacketListener,
		NewDataInCardPacketListener,
		UDPReceiver.WiFiInfoPacketListener,
		UDPReceiver.PasswordTypePacketListener,
		UDPReceiver.WiFiOPModeChangedPacketListener,
		UDPReceiver.WriteDataListener,
		UDPReceiver.AnyPacketListener,
		UDPReceiver.DvDataPacketListener,
		UDPReceiver.DvSetPacketListener,
		UDPReceiver.DvQueryPacketListener
{
	private UDPReceiver receiver;
	private ArrayList<DxtWiFiEventListener> eventListeners =
			new ArrayList<DxtWiFiEventListener>();
    /**
     * Static, so one flag is shared by every instance.
     */
    private static AtomicBoolean newDataInSDCard = new AtomicBoolean(false);
    private boolean wifiInfoQuerying;

    private static int libOperationMode;
    private ArrayList<DvDataPacket> dvDataQueue = new ArrayList<DvDataPacket>();
    private ArrayList<DvDataInfo> dvDataInfoArray = new ArrayList<DvDataInfo>();
    private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
    private ArrayList<DvDataInfo> dvDataPacketQueue = new ArrayList<DvDataInfo>();
    private boolean dvStartReceive;
    private boolean dv_stopReceive;
    private int preProcessId = 0;
    private boolean setPreProcessId = true;
    private byte[] emptyData;
    private long receiveJpegFrames = 0;
    private long incompleteJpegFrames = 0;
    private long firstWrDateTimeFromAppStart;
    private boolean wifiInfoReceived;

    @Override
    public void receiveDvDataPacket(DvDataPacket packet) {
        // notify needs this list's lock and wakes one thread waiting on it.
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
		// Listeners hear only the first packet after a query, while wifiInfoReceived is set for
		// every packet.
		if(wifiInfoQuerying) {
			for(DxtWiFiEventListener eventlistener : eventListeners) {
                eventlistener.onWiFiInfoReceived(wifiInfo);
			}
			wifiInfoQuerying = false;
		}
	}

	public void setUserAccount(String username, String password) {
        // Failures are only printed. If setUsername throws, setPassword is skipped.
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

	public void setFirstWrDateTimeFromAppStart(long time) {
        firstWrDateTimeFromAppStart = time;
    }

    /**
     * Same handoff as receiveDvDataPacket, for completed frames. It runs while processDvDataPacket
     * holds the dvDataInfoArray lock, so the two locks are always taken in that order here.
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
     * Runs under the dvDataInfoArray lock and reassembles packets into frames keyed by transfer
     * ID, then hands a complete frame to runDvDataPacket. Packets are ignored unless
     * dvStartReceive is set.
     */
    private void processDvDataPacket(DvDataPacket packet) {
        synchronized (dvDataInfoArray) {
            if (dvStartReceive) {
                int tmpIdx = 0;
                int transId = packet.getTransferID();
                // The count field divided by 14 is the slot index handed to setDvDataPacket, so a
                // count of 42 fills slot 3.
                int count = packet.getCount() / 14;
                boolean set = false;
                boolean add = false;
                DvDataInfo dvDataInfo = null;
                boolean checkWriteCompelete = true;
                DXTdebug.debug_DvDataLost("Receive transId:" + transId);
                //if receive first data, set this id.
                if (setPreProcessId) {
                    setPreProcessId = false;
                    if (transId != 0) {
                        preProcessId = transId - 1;
                    } else {
                        preProcessId = 0;
                    }
                }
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
                    // Reached only for an unknown ID. add is set when the ID is above some pending
                    // frame or more than 100 below one. A packet with neither set nor add is not
                    // stored, though the completion check below still runs.
                    if (!set) {
                        //When Transfer ID is larger than current, need to add dvDataInfo into Array
                        for (DvDataInfo tmp : dvDataInfoArray) {
                            if (transId > tmp.getTransId()) {
                                add = true;
                                break;
                            } else if (tmp.getTransId() - transId > 100) {
                                add = true;
                                break;
                            }
                        }
                        DXTdebug.debug_DvDataLost("transId:" + transId + ", Add:" + add);
                        // Transfer IDs are compared within a window of 100 so they may wrap. An ID
                        // at or up to 100 below the last processed one is stale and dropped, and
                        // one more than 100 ahead is dropped too. With preProcessId 500, IDs 450
                        // and 650 are dropped, while 380 is kept as wrapped.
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
                    // Nothing was pending, so the new frame is stored without a completion check.
                    // Even a one-packet frame waits for a later packet before it can be
                    // dispatched.
                    checkWriteCompelete = false;
                    add = true;
                }
                if (set) {//Just add new data into exist class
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
                    // In mode 2 only, once per new frame, parameter 75 keeps the charger value as
                    // hi and the battery status as lo. Listeners get 4 while the charger value is
                    // non-zero, otherwise the status. They are told only on the first report or
                    // when either value changed.
                    if (libOperationMode == 2) {
                        boolean setBatteryChange = false;
                        int hiVal;
                        //Check parameter change id.
                        boolean set_bat_id = false;
                        int tmpIdx1 = 0;
                        hiVal = packet.getBatteryCharger();
                        if (hiVal == 0x00) {//Bat charger pin is not plug
                            hiVal = packet.getBatteryStatus();
                        } else {
                            hiVal = 4;
                        }
                        for (ElemIdInfo elem : parameterInfoArray) {
                            //find out battery information (parameter id 75)
                            if (elem.getId() == 75) {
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
                                        eventlistener.onBatteryChange(hiVal);
                                    }
                                }
                                //Already update elemid,
                                break;
                            }
                            tmpIdx1++;
                        }
                        if (!set_bat_id) {
                            ElemIdInfo elemInfo = new ElemIdInfo(75, 0, 0);
                            elemInfo.setHiValue(packet.getBatteryCharger());
                            elemInfo.setLoValue(packet.getBatteryStatus());
                            parameterInfoArray.add(elemInfo);
                            for (DxtWiFiEventListener eventlistener : eventListeners) {
                                eventlistener.onBatteryChange(hiVal);
                            }
                        }
                    }
                }

                if (checkWriteCompelete) {
                    //Find write complete data
                    int minProcessId = -1;
                    int ii;
                    for (ii = 0; ii < dvDataInfoArray.size(); ii++) {
                        DvDataInfo tmpDvDataInfo = dvDataInfoArray.get(ii);
                        if (minProcessId > 0) {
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
                    // Frames whose first packet is older than 50 ms (70 in mode 2) are dropped and
                    // counted as incomplete. Timeouts are only checked when a packet arrives.
                    int receive_Timeout = 50;
                    if (libOperationMode == 2) {
                        receive_Timeout = 70;
                    }
                    long nowTime = System.currentTimeMillis();
                    for (ii = 0; ii < dvDataInfoArray.size(); ii++) {
                        DvDataInfo tmpInfo = dvDataInfoArray.get(ii);
                        if (tmpInfo.getReceiveLen() >= tmpInfo.getTotalLen() &&
                            minProcessId == tmpInfo.getTransId()
                        ) {
                            DXTdebug.debug_DvData(
                                "infoIdx: " + ii + ", process id : " + tmpInfo.getTransId() + ", size:" + dvDataInfoArray.size() +
                                        ", receive Len:" + tmpInfo.getReceiveLen() + ", tot Len:" + tmpInfo.getTotalLen()
                            );
                            // Recording the dispatched ID makes later packets for it, and for
                            // older IDs within 100, count as stale.
                            preProcessId = tmpInfo.getTransId();
                            runDvDataPacket(tmpInfo);
                            dvDataInfoArray.remove(ii);
                            break;
                        }
                        else if (nowTime - tmpInfo.getFirstReceiveTime() > receive_Timeout) {
                            DXTdebug.debug_DvDataLost(
                                "Timeout infoIdx: " + ii + ", process id : " + tmpInfo.getTransId() + ", size:" + dvDataInfoArray.size() +
                                        ", receive Len:" + tmpInfo.getReceiveLen() + ", tot Len:" + tmpInfo.getTotalLen() + ", Time:" + (nowTime - tmpInfo.getFirstReceiveTime())
                            );
                            // A timed-out ID moves preProcessId forward only within 100, or when
                            // it is more than 100 behind and treated as wrapped. Late packets of
                            // the dropped frame then count as stale.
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
                            dvDataInfoArray.remove(ii);
                        }
                    }
                }
            }
        }
    }

	/**
	 * processDvDataPacket ignores packets once dvStartReceive is cleared.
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
     * Needs 8 bytes before the data offset for the "00dc" tag and the 4-byte length after it.
     */
    private static boolean isHeaderInRange(DvDataPacket packet) {
        byte[] data = packet.getByteArray();
        int offset = packet.getDataOffset();
        return data != null && offset >= 8 && offset <= data.length;
    }

    private static boolean isRangeInArray(byte[] data, int offset, int len) {
        // Written as offset <= length - len so that offset + len cannot overflow int.
        return data != null && offset >= 0 && len >= 0 && offset <= data.length - len;
    }

    /**
     * Sums the payload of every slot: the first packet from its data offset to its length, the
     * others their data length. Returns -1 if totalLen is negative, a slot is null, a slice leaves
     * its array, or the sum would pass totalLen. A non-negative result therefore always fits a
     * buffer of totalLen bytes.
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
     * Decodes one reassembled frame into a Bitmap and hands it to every listener. Each call counts
     * a received frame. A frame without a first packet, without the "00dc" tag, or without every
     * packet is also counted as incomplete.
     */
    private void integrateDvDataPacket1(DvDataInfo dvDataInfo) {
        int resulotion = 0;
        int inSampleSize = 1;

        receiveJpegFrames++;
        if (dvDataInfo.getDvData(0) != null) {
            DvDataPacket tmpDvPacket = dvDataInfo.getDvData(0);
            String tmpStr;

            //Check Dv strain is 00dc
            if (isHeaderInRange(tmpDvPacket)) {
                tmpStr = new String(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 8,
                    "00dc".length()
                );
            } else {
                tmpStr = "";
            }
            if (tmpStr.equals("00dc")) {
                int total_len = 0;
                byte[] first_len_buf = new byte[4];
                System.arraycopy(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 4,
                    first_len_buf,
                    0,
                    4
                );
                // The 4 bytes before the data offset are a little-endian length. Each byte is
                // masked to stop sign extension, and XOR into disjoint bits acts as OR. Bytes 00
                // 10 00 00 give 4096, and adding the 8-byte tag and length header gives 4104. A
                // top byte of 0x80 or more gives a negative value.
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

                // A negative result means a missing slot, a slice outside its packet, data longer
                // than total_len, or a negative total_len. The frame is then counted as incomplete
                // instead of copied.
                int jpegLen = getJpegDataLength(dvDataInfo, total_len);
                int tmpX = 0;
                DXTdebug.debug_DvData(
                    "Integrate ID:" + dvDataInfo.getTransId() + ", jpegTotalLen:" + total_len
                            + ", total Cnt:" + dvDataInfo.getPacketSize() + ", receive Cnt:" + dvDataInfo.getReceivePackets()
                );
                //Check Dv data is complete
                if (dvDataInfo.getPacketSize() == dvDataInfo.getReceivePackets() && jpegLen >= 0) {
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
                            tmpX,
                            dataLen
                        );
                        tmpX += dataLen;
                    }

                    //Parsing resulotion
                    BitmapFactory.Options bmFactoryFlag = new BitmapFactory.Options();
                    bmFactoryFlag.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(
                        jpegData, 0, jpegData.length, bmFactoryFlag
                    );
                    // Known sizes map to resolution codes 4 down to 0. 1920x1080 and 1440x1080 are
                    // decoded at a quarter of width and height, so 1920x1080 gives 480x270. Any
                    // other size keeps code 0 and full size.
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
     * Writes one frame to out as raw chunk bytes. A frame with a missing packet, a missing first
     * packet or no "00dc" tag is counted as incomplete and nothing is written.
     */
    private void integrateDvDataPacket(DvDataInfo dvDataInfo, OutputStream out) {
        DvDataPacket tmpDvPacket;
        String tmpStr;
        DXTdebug.debug_DvData("Process ID:" + dvDataInfo.getTransId());
        receiveJpegFrames++;
        if (dvDataInfo.getDvData(0) != null) {
            tmpDvPacket = dvDataInfo.getDvData(0);

            //Check Dv strain is 00dc
            if (isHeaderInRange(tmpDvPacket)) {
                tmpStr = new String(
                    tmpDvPacket.getByteArray(),
                    tmpDvPacket.getDataOffset() - 8,
                    "00dc".length()
                );
            } else {
                tmpStr = "";
            }
            if (tmpStr.equals("00dc")) {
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

                int tmpX = 0;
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
                                    // Unlike integrateDvDataPacket1, the stream output keeps the
                                    // 8-byte tag and length header, so offset moves back by 8 and
                                    // length grows by 8.
                                    offset = offset - 8;
                                    dataLen =
                                        tmpDvPacket.getLength() - tmpDvPacket.getDataOffset() + 8;
                                } else {
                                    dataLen = tmpDvPacket.getDataLength();
                                }
                                // A slice outside its array ends the frame, and what was already
                                // written is still flushed.
                                if (!isRangeInArray(tmpDvPacket.getByteArray(), offset, dataLen)) {
                                    DXTdebug.debug_DvData("Data lost");
                                    incompleteJpegFrames++;
                                    break;
                                }
                                out.write(
                                    tmpDvPacket.getByteArray(), offset, dataLen
                                );
                                tmpX += dataLen;
                            } else {
                                // A null slot is padded from emptyData with at most 7168 bytes and
                                // never past total_len. With total_len 10000 and 5000 already
                                // written, 5000 bytes are written. emptyData must hold at least
                                // 7168 bytes.
                                if (total_len - tmpX >= 7168) {
                                    out.write(emptyData, 0, 7168);
                                    tmpX += 7168;
                                } else if (total_len - tmpX > 0) {
                                    out.write(emptyData, 0, total_len - tmpX);
                                    tmpX += total_len - tmpX;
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
}
