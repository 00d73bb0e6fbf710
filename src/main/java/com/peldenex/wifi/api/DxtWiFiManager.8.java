package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Message;
import com.peldenex.wifi.protocol.DvQueryParameterPacket;
import com.peldenex.wifi.protocol.DvSetParameterPacket;
import com.peldenex.wifi.protocol.ElemIdInfo;
import com.peldenex.wifi.protocol.WriteDataAckPacket;
import com.peldenex.wifi.protocol.WriteDataStartAckPacket;
import com.peldenex.wifi.protocol.WriteDataStatusResponsePacket;
import com.peldenex.wifi.protocol.WriteDataStopAckPacket;
import com.peldenex.wifi.protocol.WriteDataStopPacket;
import java.net.DatagramPacket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives device packets through many listener callbacks and hands results to the registered
 * event listeners. Request and reply are matched only by order: a reply always answers the head of
 * setInfoList or queryInfoList.
 */
public class DxtWiFiManager implements InfoPacketListener,
		DataPacketListener, NewDataInCardPacketListener,
		UDPReceiver.WiFiInfoPacketListener,
		UDPReceiver.PasswordTypePacketListener,
		UDPReceiver.WiFiOPModeChangedPacketListener,
		UDPReceiver.WriteDataListener, UDPReceiver.AnyPacketListener,
		UDPReceiver.DvDataPacketListener, UDPReceiver.DvSetPacketListener, UDPReceiver.DvQueryPacketListener {
	public static int UDP_SERVER_PORT;
	private static DxtWiFiManager wifiSDManager;
	public DxtWiFiDevice device;
	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<>();
	private static long wrFileStartTime = 0;
	private static int libOperationMode;
	private static final Lock lock = new ReentrantLock();
	private static final Condition writeStartCondition = lock.newCondition();
	private static final Condition writeAckCondition = lock.newCondition();
	private static final Condition writeStatusCondition = lock.newCondition();
	private static final Condition anyPacketReceiveCondition = lock.newCondition();
	private static final Condition wcvrSM_Condition = lock.newCondition();
	private static final Condition wcvrSMQuery_Condition = lock.newCondition();
	private static boolean readyToStartWriting = false;
	private static int packetsWritten = 0;
	private static int writeTransId;
	private static int receiveWriteEnable;
	private boolean receiveAnyPacket = false;
	private Handler wcvrStateMachineTimeoutHandler = null;
	private boolean wcvrSM_Timeout = false;
	private boolean wcvrSMQuery_Timeout = false;
	private boolean dv_stopReceive;

	/**
	 * Reads the static singleton, so a message that arrives before it is assigned is dropped. what
	 * 0 is a set timeout, 1 reissues a query, 2 reissues a set.
	 */
	static class WcvrStateMachineTimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (wifiSDManager == null) {
				return;
			}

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
			}
		}

	}

	/**
	 * Clears readyToStartWriting before sending the stop, so a writer waiting on it sees the stop
	 * even if the send fails. A send failure is only printed. Nothing is sent without a device and
	 * fs, or on exFAT.
	 */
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

	/**
	 * A writeEnable of 0 withdraws readiness. A reply whose TransID does not match writeTransId
	 * resets packetsWritten to 0, so the writer restarts rather than trusting another transfer's
	 * index.
	 */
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

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Restores the position after copying, so dumping a buffer leaves it unread for the caller.
	 */
	public static void printData(ByteBuffer data) {
		byte[] rawData = new byte[data.remaining()];
		int position = data.position();
		data.get(rawData);
		((Buffer) data).position(position);
		DXTdebug.debug_trace("DXT: sprintData:" + bytesToHex(rawData));
	}

	/**
	 * Two uppercase digits per byte, high nibble first. For example, byte -1 is 0xFF after masking
	 * and gives "FF", and 10 gives "0A".
	 */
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

	private boolean setSM_Pause = false;
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
	private ArrayList<ElemIdInfo> setInfoList;
	private ArrayList<ElemIdInfo> queryInfoList;

	/**
	 * Handles the reply to the head of setInfoList. The head is removed and the waiter is
	 * signalled before any listener runs. When the list is already empty the waiter is still
	 * signalled, so it does not stay blocked.
	 */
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
			// Only a successful set updates the cached value. An ID not yet cached is appended.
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
			

			if ((elemIdInfo.getstatus() & 0x01) == 0x01) {
				for (DxtWiFiEventListener listener : eventListeners) {
					DXTdebug.debug_JpegSize("Call onSetDeviceParameter");
					if (libOperationMode == 2) {
						listener.onSetDeviceParameter(success, func);
					} else {
						listener.onSetDeviceParameter(success);
					}
				}
			} else if ((elemIdInfo.getstatus() & 0x04) == 0x04) {
				startGetFileSystem();
			} else if ((elemIdInfo.getstatus() & 0x02) == 0x02) {		
				for (DxtWiFiEventListener listener : eventListeners) {
					if ((libOperationMode & 1) == 1) {
						listener.onLiveViewStatus(true);	
					}
					else if(libOperationMode == 2)
					{
						// The mode comes from the cached ID 66 low value. It is 0 when ID 66 was
						// never cached.
						int mode = 0;
						for (ElemIdInfo orgInf : parameterInfoArray) {
							if (orgInf.getId() == 66) {
								mode = orgInf.getLoValue();
								break;
							}
						}
						
						listener.onLiveViewStatusForWSDV(true, mode == 1 ? 1 : 0);
					}
				}
				
				
				if((elemIdInfo.getstatus() & 0x08) == 0x08)
				{
					startLiveViewThread();
				}
				
				else if(libOperationMode == 2)
				{						
					dv_stopReceive = true;
				}
			} else if ((elemIdInfo.getstatus() & 0x20) == 0x20) {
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
		
		// In mode 2, func 11 and funcs 8 and 9 bypass the set queue and leave setInfoList
		// untouched. Func 9 reports true, func 8 false.
		if ((func == 11) && (libOperationMode == 2)) {
			for (DxtWiFiEventListener listener : eventListeners) {
				listener.onSetDeviceParameter(success, func);
			}			
		}
		else if (((func == 8) || (func == 9)) && (libOperationMode == 2)) {
			for (DxtWiFiEventListener listener : eventListeners) {
				listener.onCardCapacityStatus(func == 9);
			}
		}
		else{
			processReceiveDvSetPacket(success, func);
		}

	}

	/**
	 * Answers the head of queryInfoList. The waiter is signalled before the listeners run, and an
	 * empty list still signals.
	 */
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

			// In mode 2 only IDs already cached are refreshed. New IDs in the reply are not added.
			if (libOperationMode == 2) {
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

			if ((elemIdInfo.getstatus() & 0x01) == 0x01) {
				for (DxtWiFiEventListener listener : eventListeners) {
					listener.onQueryDeviceParameter(elemIdInf);
				}
			} else if ((elemIdInfo.getstatus() & 0x02) == 0x02) {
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

			} else if ((elemIdInfo.getstatus() & 0x04) == 0x04) {
				for (ElemIdInfo elemIdInformation : elemIdInf) {
					if (elemIdInformation.getId() == 66) {
						if (wcvrStateMachineTimeoutHandler == null) {
							wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
						}
						startWcvrSetStateMachineTimeoutThread();

						if (setInfoList.size() > 0) {
							setInfoList.clear();
						}
						
						if(elemIdInformation.getLoValue() != 1){
							ElemIdInfo elemIdInfo1 = new ElemIdInfo(
									66, 0, 0x02);
							elemIdInfo1.setFunc(4);
							elemIdInfo1.setStatus(0x00);
							setInfoList.add(elemIdInfo1);
						}

						ElemIdInfo elemIdInfo1 = new ElemIdInfo(
								137, 0, 0);
						elemIdInfo1.setFunc(2);
						elemIdInfo1.setStatus(0x1a);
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

	/**
	 * Turns a set timeout into a verification query for the pending set's ID. The query timeout
	 * thread is started even when nothing is pending.
	 */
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
		queryElemIdInfo.setFunc(1);
		queryElemIdInfo.setStatus(0x02);

		boolean findElem = false;
		int idx = 0;
		// An existing query for the same ID is replaced, not duplicated, so repeated timeouts keep
		// one verification per ID.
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
		// Any mode with bit 0 set, including 3, takes the set path. Only mode 2 queries ID 66
		// first.
		if ((libOperationMode & 1) == 1) {

			if (wcvrStateMachineTimeoutHandler == null) {
				wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
			}
			startWcvrSetStateMachineTimeoutThread();

			// Stale requests are dropped so that no earlier reply is matched against the new
			// sequence.
			if (setInfoList.size() > 0) {
				setInfoList.clear();
			}

			ElemIdInfo elemIdInfo = new ElemIdInfo(
					66, 0, 0x01);
			elemIdInfo.setFunc(4);
			elemIdInfo.setStatus(0x00);
			setInfoList.add(elemIdInfo);

			ElemIdInfo elemIdInfo1 = new ElemIdInfo(137,
					0, 0);
			elemIdInfo1.setFunc(2);
			elemIdInfo1.setStatus(0x1a);
			setInfoList.add(elemIdInfo1);

			issueSetParameterPacket();
		} 
		
		
		else if (libOperationMode == 2) {
			for (ElemIdInfo inf : queryInfoList) {
				if (inf.getId() == 66) {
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

				ElemIdInfo portInfo = new ElemIdInfo(66, 0, 0);
				portInfo.setFunc(1);
				portInfo.setStatus(0x04);
				queryInfoList.add(portInfo);
				
				
				DXTdebug.debug_Shun("Query Parameter, queryInfoList.size() : " + queryInfoList.size());
				
				DXTdebug.debug_brian("brian");
				issueQueryParameterPacket();
			}
			
	}

	/**
	 * Stops 137 with status 0x10, which triggers no callback. Then ID 66 is set with status 0x02,
	 * which reports live view and, in mode 2, sets dv_stopReceive.
	 */
	public void stopLiveView() {
		if (wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}

		startWcvrSetStateMachineTimeoutThread();

		if (setInfoList.size() > 0) {
			setInfoList.clear();
		}

		ElemIdInfo elemIdInfo = new ElemIdInfo(137, 0, 0);
		elemIdInfo.setFunc(3);
		elemIdInfo.setStatus(0x10);

		setInfoList.add(elemIdInfo);

		ElemIdInfo elemIdInfo1 = new ElemIdInfo(66,
				0, 0);
		elemIdInfo1.setFunc(4);
		elemIdInfo1.setStatus(0x02);
		setInfoList.add(elemIdInfo1);

		issueSetParameterPacket();
	}
}
